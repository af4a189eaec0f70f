package com.norvanix.sfu.storage;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.calendar.MeetingEvent;
import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.IChat;
import com.norvanix.sfu.storage.chat.Message;
import com.norvanix.sfu.storage.chat.MessageStatus;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.contacts.Contact;
import com.norvanix.sfu.storage.contacts.ContactInvite;

import java.util.List;
import java.util.Map;

/**
 * The SFU users' calendars, contacts and chats. Operations on an unknown chat or message throw
 * {@link IllegalArgumentException}.
 */
public interface ISFUStorage {

    ISFUStorage instance = new InMemorySFUStorage();

    /**
     * @return the user's storage, or null if the user has none yet
     */
    UserStorage get(String userId);

    void add(UserStorage userStorage);

    /**
     * Adds the event, or replaces the one with its id; an event without id gets one.
     */
    void setMeeting(String userId, MeetingEvent event);

    void removeMeeting(String userId, MeetingEvent event);

    void addContact(String userId, Contact contact);

    /**
     * @return the user's contacts by user id, never null
     */
    Map<String, Contact> getContacts(String userId);

    /**
     * Confirms the contact on both sides, if both keep this invite.
     */
    void confirmContact(ContactInvite invite);

    void removeContact(String userId, String contactId);

    /**
     * @return false if the contact is not confirmed
     */
    boolean addContactToFavourites(String userId, String contactId);

    /**
     * @return false if the contact is not confirmed
     */
    boolean removeContactFromFavourites(String userId, String contactId);

    /**
     * @return the chat, or null if there is none
     */
    IChat getChat(String chatId);

    void createChat(Chat chat);

    void deleteChat(String chatId);

    void renameChat(String chatId, String name);

    void addMembersToChat(String chatId, List<String> userIds);

    void addMemberToChat(String chatId, String userId);

    void removeMemberFromChat(String chatId, String userId);

    void setChatSendPolicy(String chatId, ChannelSendPolicy policy);

    void addChannelSendPermissionListMember(String chatId, String userId);

    void removeChannelSendPermissionListMember(String chatId, String userId);

    /**
     * @return the chat as the user sees it, or null if the user is no member
     */
    UserSpecificChatInfo getChatInfo(String userId, String chatId);

    /**
     * Stores the user's own data on the chat (its favourite mark).
     */
    void updateChatInfo(String userId, String chatId, UserSpecificChatInfo info);

    /**
     * @return the chats the user is a member of
     */
    List<UserSpecificChatInfo> getChats(String userId);

    /**
     * @return the channels that are not private
     */
    List<UserSpecificChatInfo> getPublicChannels();

    void addMessage(String chatId, Message message);

    /**
     * Sets the message's status for the given recipients.
     *
     * @return false if the message is unknown
     */
    boolean updateImMessageStatusBulk(String messageId, String chatId, Map<String, MessageStatus> statuses);

    SFUMessageState getMessageState(String messageId, String chatId);

    /**
     * @return false if the user is no recipient of the message
     */
    boolean markMessageRead(String messageId, String chatId, String userId);

    /**
     * @return false if the user is no recipient of the message
     */
    boolean markMessageUnread(String messageId, String chatId, String userId);
}
