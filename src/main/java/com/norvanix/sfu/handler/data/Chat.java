/*
 * Bean for a chat or channel, filled from client requests and sent back when a chat is loaded. A
 * plain chat and a channel share this one type: the channel flag tells them apart. Channel type,
 * send policy and the send permission list belong to channels. Through EmptyMessage it also
 * carries the internal message id that matches a reply to its request.
 */
package com.norvanix.sfu.handler.data;

import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.List;

/**
 * A chat or channel as the clients send it in requests and receive it loaded with its messages.
 */
public class Chat extends EmptyMessage {
    private String id;
    private String name;
    private String owner;
    /** The one user that a member or permission list request is about. */
    private String member;
    private List<String> members;
    /** The stored messages of a loaded chat; what a request carries here is not read. */
    private List<Object> messages;
    /**
     * True for a channel; a primitive, so it is false when absent from a request.
     */
    private boolean channel;
    private ChannelType channelType;
    private ChannelSendPolicy channelSendPolicy;
    /**
     * The user ids allowed to send, read together with the channel send policy.
     */
    private List<String> sendPermissionList;
    /**
     * A primitive, so it reads false when unset.
     */
    private boolean favourite;

    public Chat() {
    }

    /**
     * Leaves channelType, channelSendPolicy and sendPermissionList null; set them through their
     * setters.
     */
    public Chat(String id, String name, String owner, String member, List<String> members, List<Object> messages, boolean channel, Boolean favourite) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.member = member;
        this.members = members;
        this.messages = messages;
        this.channel = channel;
        // Null becomes false: Boolean.TRUE.equals(null) is false, as is Boolean.FALSE, and only
        // Boolean.TRUE gives true.
        this.favourite = Boolean.TRUE.equals(favourite);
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

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<Object> getMessages() {
        return messages;
    }

    public void setMessages(List<Object> messages) {
        this.messages = messages;
    }

    public boolean isChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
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

    public void setSendPermissionList(List<String> sendPermissionList) {
        this.sendPermissionList = sendPermissionList;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
