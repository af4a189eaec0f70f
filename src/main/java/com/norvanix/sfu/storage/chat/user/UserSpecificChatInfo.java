/*
 * Gives one user's snapshot of a chat. The three-argument constructor sets the id, the channel
 * flag and the favourite mark, and the Chat constructor builds on it: it copies the chat's name,
 * owner, channel settings and lists, and adds the user's last read message id. The no-argument
 * constructor leaves every field unset. Afterwards only the id and the favourite mark can be
 * changed.
 */
package com.norvanix.sfu.storage.chat.user;

import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat as one user sees it: the chat's data with the user's own favourite mark and last read
 * message.
 */
public class UserSpecificChatInfo {
    private String id;
    private String name;
    private String owner;
    private List<String> members;
    private boolean channel;
    private ChannelType channelType;
    private ChannelSendPolicy channelSendPolicy;
    private List<String> sendPermissionList;
    /**
     * Boxed so it can stay null when the no-argument constructor is used; both other constructors
     * always set it to true or false.
     */
    private Boolean favourite;
    private String lastReadMessageId;

    public UserSpecificChatInfo() {
    }

    public UserSpecificChatInfo(String id, boolean channel, boolean favourite) {
        this.id = id;
        this.channel = channel;
        this.favourite = favourite;
    }

    public UserSpecificChatInfo(Chat chat, Boolean favourite, String lastReadMessageId) {
        // A null favourite counts as not favourite, because Boolean.TRUE.equals(null) is false.
        this(chat.getId(), chat.isChannel(), Boolean.TRUE.equals(favourite));
        this.name = chat.getName();
        this.owner = chat.getOwner();
        // Both lists are copied, so later changes to the chat's lists do not show here, and
        // changes here do not reach the chat.
        this.members = new ArrayList<>(chat.getMembers());
        this.channelType = chat.getChannelType();
        this.channelSendPolicy = chat.getChannelSendPolicy();
        this.sendPermissionList = new ArrayList<>(chat.getSendPermissionList());
        this.lastReadMessageId = lastReadMessageId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getMembers() {
        return members;
    }

    public boolean isChannel() {
        return channel;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public ChannelSendPolicy getChannelSendPolicy() {
        return channelSendPolicy;
    }

    public List<String> getSendPermissionList() {
        return sendPermissionList;
    }

    public Boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }
}
