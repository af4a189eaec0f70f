package com.norvanix.sfu.storage.chat;

import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.List;
import java.util.Map;

/**
 * A stored chat or channel.
 */
public interface IChat {

    String getId();

    String getName();

    String getOwner();

    List<String> getMembers();

    boolean isChannel();

    ChannelType getChannelType();

    /**
     * @return the messages by id, in the order they were added
     */
    Map<String, Message> getMessages();

    boolean allowedToSend(String userId);
}
