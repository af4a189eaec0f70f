/*
 * Holds a chat or channel with its members, send permissions, messages in insertion order and, for
 * each message, the status of each recipient. Message access and status changes are synchronized
 * on the chat, while members and the permission list are copy-on-write lists and name and policy
 * are volatile, so those are read without the lock. A message starts with an empty status map;
 * updateStatuses can add recipients, updateStatus only changes ones already present, and both
 * recompute the message's overall state through calculateState.
 */
package com.norvanix.sfu.storage.chat;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stored chat or channel: its members, messages and the state of each message for each recipient.
 */
public class Chat implements IChat {
    private String id;
    private volatile String name;
    private volatile boolean nameEmpty;
    private String owner;
    private boolean channel;
    private ChannelType channelType;
    private volatile ChannelSendPolicy channelSendPolicy;
    private final List<String> sendPermissionList = new CopyOnWriteArrayList<>();
    private final List<String> members = new CopyOnWriteArrayList<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    /** recipient statuses by message id */
    private final Map<String, Map<String, MessageStatus>> statuses = new HashMap<>();

    /**
     * Leaves every field unset; id, owner and the channel flag have no setters, so they keep their
     * defaults.
     */
    public Chat() {
    }

    /**
     * Makes a plain chat: not a channel, with no channel type and no send policy.
     */
    public Chat(String id, String name, boolean isNameEmpty, String owner) {
        this.id = id;
        this.name = name;
        this.nameEmpty = isNameEmpty;
        this.owner = owner;
    }

    public Chat(String id, String name, boolean isNameEmpty, String owner, boolean isChannel, ChannelType type,
                ChannelSendPolicy policy, List<String> sendPermissionList) {
        // The permission list is copied into the chat's own list, and a null list is taken as
        // empty.
        this(id, name, isNameEmpty, owner);
        this.channel = isChannel;
        this.channelType = type;
        this.channelSendPolicy = policy;
        if (sendPermissionList != null) {
            this.sendPermissionList.addAll(sendPermissionList);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The flag is recomputed from the new name here, while the constructors store it exactly
        // as passed.
        this.nameEmpty = name == null || name.isEmpty();
    }

    public boolean isNameEmpty() {
        return nameEmpty;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public List<String> getMembers() {
        return members;
    }

    public void addMember(String userId) {
        // A user already in the list is ignored, so each member appears once.
        if (!members.contains(userId)) {
            members.add(userId);
        }
    }

    public void removeMember(String userId) {
        members.remove(userId);
    }

    @Override
    public boolean isChannel() {
        return channel;
    }

    @Override
    public ChannelType getChannelType() {
        return channelType;
    }

    public ChannelSendPolicy getChannelSendPolicy() {
        return channelSendPolicy;
    }

    public void setChannelSendPolicy(ChannelSendPolicy channelSendPolicy) {
        this.channelSendPolicy = channelSendPolicy;
    }

    public List<String> getSendPermissionList() {
        return sendPermissionList;
    }

    /**
     * A member may send to a chat; to a channel only as its send policy allows (every member when
     * it has none).
     */
    @Override
    public boolean allowedToSend(String userId) {
        // A non-member may never send, whatever the policy.
        if (!members.contains(userId)) {
            return false;
        }
        // A member may always send to a non-channel chat, to a channel with no policy or with
        // EVERYONE, and the owner may always send as long as it is a member.
        if (!channel || channelSendPolicy == null || channelSendPolicy == ChannelSendPolicy.EVERYONE || userId.equals(owner)) {
            return true;
        }
        // Otherwise only PERMISSION_LIST with the user on the list allows it; a non-owner member
        // of such a channel who is not listed gets false, as does any other policy.
        return channelSendPolicy == ChannelSendPolicy.PERMISSION_LIST && sendPermissionList.contains(userId);
    }

    @Override
    public synchronized Map<String, Message> getMessages() {
        // Returns a copy in insertion order, so callers can iterate it without holding the lock.
        return new LinkedHashMap<>(messages);
    }

    public synchronized void addMessage(Message message) {
        messages.put(message.getId(), message);
        // Adding a message with an id already stored replaces the message and resets its recipient
        // statuses to empty.
        statuses.put(message.getId(), new HashMap<>());
    }

    public synchronized Message getMessage(String messageId) {
        Message message = messages.get(messageId);
        if (message == null) {
            throw new IllegalArgumentException("Message " + messageId + " not found in chat " + id);
        }
        return message;
    }

    /**
     * Sets the statuses of the given recipients.
     *
     * @return false if the message is unknown
     */
    public synchronized boolean updateStatuses(String messageId, Map<String, MessageStatus> byUser) {
        Message message = messages.get(messageId);
        if (message == null) {
            return false;
        }
        // Present for every stored message, since addMessage creates both together; new recipients
        // are added and existing ones overwritten.
        Map<String, MessageStatus> current = statuses.get(messageId);
        current.putAll(byUser);
        message.setState(calculateState(current));
        return true;
    }

    /**
     * Sets the status of one recipient of a known message.
     *
     * @return false if the user is no recipient of the message
     */
    public synchronized boolean updateStatus(String messageId, String userId, MessageStatus status) {
        Message message = getMessage(messageId);
        Map<String, MessageStatus> current = statuses.get(messageId);
        // This method cannot add a recipient: a user missing from the map gets false and nothing
        // changes.
        if (!current.containsKey(userId)) {
            return false;
        }
        current.put(userId, status);
        message.setState(calculateState(current));
        return true;
    }

    /**
     * @return the id of the latest message that the user has read, or null
     */
    public synchronized String getLastReadMessageId(String userId) {
        String last = null;
        // Walks messages in insertion order and keeps the last one marked READ; with m1 READ, m2
        // DELIVERED and m3 READ it returns m3.
        for (String messageId : messages.keySet()) {
            if (statuses.get(messageId).get(userId) == MessageStatus.READ) {
                last = messageId;
            }
        }
        return last;
    }

    /**
     * The state of a message over its recipients: a recipient that has read it has also got it.
     */
    public SFUMessageState calculateState(Map<String, MessageStatus> byUser) {
        // Reads only its argument, so it needs no lock. Every status other than PENDING counts as
        // delivered, so READ counts both ways; with no recipients all counts are 0 and the result
        // is NO_DELIVERY_NO_READ.
        int delivered = 0;
        int read = 0;
        for (MessageStatus status : byUser.values()) {
            if (status != MessageStatus.PENDING) {
                delivered++;
            }
            if (status == MessageStatus.READ) {
                read++;
            }
        }
        int all = byUser.size();
        if (read > 0) {
            if (read == all) {
                return SFUMessageState.FULL_DELIVERY_FULL_READ;
            }
            // For example, READ, DELIVERED and PENDING give read 1, delivered 2 and all 3, so
            // PARTIAL_DELIVERY_PARTIAL_READ; READ and DELIVERED give FULL_DELIVERY_PARTIAL_READ.
            return delivered == all ? SFUMessageState.FULL_DELIVERY_PARTIAL_READ : SFUMessageState.PARTIAL_DELIVERY_PARTIAL_READ;
        }
        if (delivered == 0) {
            return SFUMessageState.NO_DELIVERY_NO_READ;
        }
        // With no reads, DELIVERED and PENDING give delivered 1 of 2, so PARTIAL_DELIVERY_NO_READ;
        // two DELIVERED give FULL_DELIVERY_NO_READ.
        return delivered == all ? SFUMessageState.FULL_DELIVERY_NO_READ : SFUMessageState.PARTIAL_DELIVERY_NO_READ;
    }
}
