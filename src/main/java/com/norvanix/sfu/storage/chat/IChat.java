package com.norvanix.sfu.storage.chat;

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

    /**
     * @return the messages by id, in the order they were added
     */
    Map<String, Message> getMessages();

    boolean allowedToSend(String userId);
}
