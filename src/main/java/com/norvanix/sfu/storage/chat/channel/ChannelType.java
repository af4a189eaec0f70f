package com.norvanix.sfu.storage.chat.channel;

/**
 * Who may find and join a channel: anyone (public) or only those its members add (private).
 */
public enum ChannelType {
    PUBLIC,
    PRIVATE
}
