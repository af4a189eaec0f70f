package com.norvanix.sfu.room.event.data;

/**
 * Delivery and read state of a chat message over all of its recipients.
 */
public enum SFUMessageState {
    NO_DELIVERY_NO_READ,
    PARTIAL_DELIVERY_NO_READ,
    FULL_DELIVERY_NO_READ,
    PARTIAL_DELIVERY_PARTIAL_READ,
    FULL_DELIVERY_PARTIAL_READ,
    FULL_DELIVERY_FULL_READ
}
