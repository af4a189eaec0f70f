package com.norvanix.sfu.storage.chat;

/**
 * State of a chat message for one recipient.
 */
public enum MessageStatus {
    PENDING,
    DELIVERED,
    READ
}
