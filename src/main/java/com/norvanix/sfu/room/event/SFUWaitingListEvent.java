/*
 * Room event for the waiting list of the named room. It starts with an empty set that callers fill
 * through getUsers, and users that share an id count once.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.HashSet;
import java.util.Set;

/**
 * The users waiting for entrance to the room.
 */
public class SFUWaitingListEvent extends AbstractRoomEvent {
    private final Set<SFUUser> users = new HashSet<>();

    public SFUWaitingListEvent(String roomName) {
        super(RoomEventType.SFU_WAITING_LIST, roomName);
    }

    public Set<SFUUser> getUsers() {
        return users;
    }
}
