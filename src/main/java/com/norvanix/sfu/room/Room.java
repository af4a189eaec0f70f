package com.norvanix.sfu.room;

/**
 * A conference room.
 */
public interface Room {
    String getId();

    String getName();
}
