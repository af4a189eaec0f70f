/*
 * Keeps every user record and every chat in two hash maps held only in memory. Each public method
 * is synchronized on the storage, so the maps need no other locking, and the private helpers run
 * only inside those methods. User records are made lazily: any method that goes through user()
 * stores an empty record for an unknown id, while get, getContacts and getChatInfo only read. Chat
 * membership is kept on two sides, the chat's member list and each user's per-chat entry, which
 * addMembersToChat, removeMemberFromChat and deleteChat change together.
 */
package com.norvanix.sfu.storage;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.calendar.Calendar;
import com.norvanix.sfu.storage.calendar.MeetingEvent;
import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.IChat;
import com.norvanix.sfu.storage.chat.Message;
import com.norvanix.sfu.storage.chat.MessageStatus;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.contacts.Contact;
import com.norvanix.sfu.storage.contacts.ContactInvite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The storage kept in memory, for as long as the server runs.
 */
public class InMemorySFUStorage implements ISFUStorage {

    private final Map<String, UserStorage> users = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();

    /**
     * Returns the user's record, first storing an empty one (new calendar, empty chat map) when
     * the id is unknown, so callers never get null.
     */
    private UserStorage user(String userId) {
        return users.computeIfAbsent(userId, id -> new UserStorage(id, new Calendar(), new HashMap<>()));
    }

    /**
     * Unlike getChat, an unknown id throws IllegalArgumentException instead of returning null, so
     * every operation that needs a chat stops before changing anything.
     */
    private Chat chat(String chatId) {
        Chat chat = chats.get(chatId);
        if (chat == null) {
            throw new IllegalArgumentException("Chat " + chatId + " not found");
        }
        return chat;
    }

    @Override
    public synchronized UserStorage get(String userId) {
        return users.get(userId);
    }

    @Override
    public synchronized void add(UserStorage userStorage) {
        users.put(userStorage.getUserId(), userStorage);
    }

    @Override
    public synchronized void setMeeting(String userId, MeetingEvent event) {
        // A null or empty id is replaced by a random UUID on the caller's own event object, which
        // therefore carries the new id afterwards; an event with an existing id replaces the
        // stored one.
        if (event.getId() == null || event.getId().isEmpty()) {
            event.setId(UUID.randomUUID().toString());
        }
        user(userId).getCalendar().addEvent(event);
    }

    @Override
    public synchronized void removeMeeting(String userId, MeetingEvent event) {
        // removeEvent returns null when no event had that id, and that is turned into
        // IllegalArgumentException; an unknown user still gets an empty record first.
        if (user(userId).getCalendar().removeEvent(event.getId()) == null) {
            throw new IllegalArgumentException("Event " + event.getId() + " not found");
        }
    }

    @Override
    public synchronized void addContact(String userId, Contact contact) {
        user(userId).getContacts().put(contact.getId(), contact);
    }

    @Override
    public synchronized Map<String, Contact> getContacts(String userId) {
        UserStorage storage = users.get(userId);
        // Returns a copy of the map, so callers cannot add or remove contacts through it, but the
        // Contact objects are shared, which is why changes made by setFavourite and confirmContact
        // stay stored.
        return storage == null ? new HashMap<>() : new HashMap<>(storage.getContacts());
    }

    @Override
    public synchronized void confirmContact(ContactInvite invite) {
        // Both sides must hold a contact for the other whose invite matches; for an invite from A
        // to B, B's contact for A and A's contact for B are both checked, and if either fails
        // nothing is confirmed.
        Contact from = getContacts(invite.getTo()).get(invite.getFrom());
        Contact to = getContacts(invite.getFrom()).get(invite.getTo());
        if (!isInvite(from, invite) || !isInvite(to, invite)) {
            throw new IllegalArgumentException("Invite " + invite.getId() + " not found");
        }
        from.setConfirmed(true);
        to.setConfirmed(true);
    }

    private static boolean isInvite(Contact contact, ContactInvite invite) {
        // A missing contact counts as no match; id, from and to are compared with Objects.equals,
        // so a null value matches only null.
        return contact != null && Objects.equals(contact.getInvite().getId(), invite.getId())
                && Objects.equals(contact.getInvite().getFrom(), invite.getFrom())
                && Objects.equals(contact.getInvite().getTo(), invite.getTo());
    }

    @Override
    public synchronized void removeContact(String userId, String contactId) {
        user(userId).getContacts().remove(contactId);
    }

    @Override
    public synchronized boolean addContactToFavourites(String userId, String contactId) {
        return setFavourite(userId, contactId, true);
    }

    @Override
    public synchronized boolean removeContactFromFavourites(String userId, String contactId) {
        return setFavourite(userId, contactId, false);
    }

    private boolean setFavourite(String userId, String contactId, boolean favourite) {
        // Only a stored, confirmed contact is changed; a missing or unconfirmed one returns false
        // and nothing changes.
        Contact contact = getContacts(userId).get(contactId);
        if (contact == null || !contact.isConfirmed()) {
            return false;
        }
        contact.setFavourite(favourite);
        return true;
    }

    @Override
    public synchronized IChat getChat(String chatId) {
        return chats.get(chatId);
    }

    @Override
    public synchronized void createChat(Chat chat) {
        // putIfAbsent checks and inserts in one step, so an existing chat with the same id is kept
        // and the call throws. No per-user entries are made here; they appear only through
        // addMembersToChat.
        if (chats.putIfAbsent(chat.getId(), chat) != null) {
            throw new IllegalArgumentException("Chat " + chat.getId() + " already exists");
        }
    }

    @Override
    public synchronized void deleteChat(String chatId) {
        // Each member's per-user entry is removed while the member list can still be read, then
        // the chat itself; an unknown chat throws before anything changes.
        for (String member : chat(chatId).getMembers()) {
            user(member).getChats().remove(chatId);
        }
        chats.remove(chatId);
    }

    @Override
    public synchronized void renameChat(String chatId, String name) {
        chat(chatId).setName(name);
    }

    @Override
    public synchronized void addMembersToChat(String chatId, List<String> userIds) {
        Chat chat = chat(chatId);
        for (String userId : userIds) {
            chat.addMember(userId);
            // Chat.addMember ignores a user already in the list and putIfAbsent keeps an existing
            // per-user entry, so adding the same user twice changes nothing.
            user(userId).getChats().putIfAbsent(chatId, new UserSpecificChatInfo(chatId, chat.isChannel(), false));
        }
    }

    @Override
    public synchronized void addMemberToChat(String chatId, String userId) {
        addMembersToChat(chatId, Collections.singletonList(userId));
    }

    @Override
    public synchronized void removeMemberFromChat(String chatId, String userId) {
        // Removes both sides of the membership; an unknown chat throws before the user's entry is
        // touched.
        chat(chatId).removeMember(userId);
        user(userId).getChats().remove(chatId);
    }

    @Override
    public synchronized void setChatSendPolicy(String chatId, ChannelSendPolicy policy) {
        chat(chatId).setChannelSendPolicy(policy);
    }

    @Override
    public synchronized void addChannelSendPermissionListMember(String chatId, String userId) {
        List<String> list = chat(chatId).getSendPermissionList();
        // Keeps each user at most once in the permission list.
        if (!list.contains(userId)) {
            list.add(userId);
        }
    }

    @Override
    public synchronized void removeChannelSendPermissionListMember(String chatId, String userId) {
        chat(chatId).getSendPermissionList().remove(userId);
    }

    @Override
    public synchronized UserSpecificChatInfo getChatInfo(String userId, String chatId) {
        Chat chat = chats.get(chatId);
        // Only reads, so an unknown user gets null without a record being created.
        UserSpecificChatInfo own = users.containsKey(userId) ? users.get(userId).getChats().get(chatId) : null;
        if (chat == null || own == null) {
            return null;
        }
        // Combines the shared chat data with this user's own favourite mark and the latest message
        // the user has read.
        return new UserSpecificChatInfo(chat, own.getFavourite(), chat.getLastReadMessageId(userId));
    }

    @Override
    public synchronized void updateChatInfo(String userId, String chatId, UserSpecificChatInfo info) {
        UserSpecificChatInfo own = user(userId).getChats().get(chatId);
        if (own == null) {
            throw new IllegalArgumentException(userId + " is not a member of chat " + chatId);
        }
        // Only the favourite mark is taken from info; a null or false value clears it.
        own.setFavourite(Boolean.TRUE.equals(info.getFavourite()));
    }

    @Override
    public synchronized List<UserSpecificChatInfo> getChats(String userId) {
        List<UserSpecificChatInfo> result = new ArrayList<>();
        // Goes through user(), so an unknown user gets an empty record and an empty list. Each
        // entry is built by getChatInfo.
        for (String chatId : user(userId).getChats().keySet()) {
            result.add(getChatInfo(userId, chatId));
        }
        return result;
    }

    @Override
    public synchronized List<UserSpecificChatInfo> getPublicChannels() {
        List<UserSpecificChatInfo> result = new ArrayList<>();
        for (Chat chat : chats.values()) {
            // Non-channel chats are never listed; a channel whose type is null is listed, since
            // only PRIVATE is left out.
            if (chat.isChannel() && chat.getChannelType() != ChannelType.PRIVATE) {
                // Built without a user, so the favourite mark and last-read id are both null.
                result.add(new UserSpecificChatInfo(chat, null, null));
            }
        }
        return result;
    }

    @Override
    public synchronized void addMessage(String chatId, Message message) {
        chat(chatId).addMessage(message);
    }

    @Override
    public synchronized boolean updateImMessageStatusBulk(String messageId, String chatId, Map<String, MessageStatus> statuses) {
        // An unknown chat throws; an unknown message returns false.
        return chat(chatId).updateStatuses(messageId, statuses);
    }

    @Override
    public synchronized SFUMessageState getMessageState(String messageId, String chatId) {
        // An unknown chat or an unknown message throws IllegalArgumentException.
        return chat(chatId).getMessage(messageId).getState();
    }

    @Override
    public synchronized boolean markMessageRead(String messageId, String chatId, String userId) {
        // Only a user already in the message's status map counts as a recipient; an unknown
        // message throws from getMessage.
        return chat(chatId).updateStatus(messageId, userId, MessageStatus.READ);
    }

    @Override
    public synchronized boolean markMessageUnread(String messageId, String chatId, String userId) {
        // Unread sets DELIVERED, not PENDING, so the message still counts as delivered to this
        // user.
        return chat(chatId).updateStatus(messageId, userId, MessageStatus.DELIVERED);
    }
}
