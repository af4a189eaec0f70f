package com.norvanix.sfu.storage.chat.channel;

/**
 * Who may send messages to a channel.
 */
public enum ChannelSendPolicy {
    /** every member */
    EVERYONE,
    /** the owner only */
    OWNER,
    /** the owner and the members on the send permission list */
    PERMISSION_LIST
}
