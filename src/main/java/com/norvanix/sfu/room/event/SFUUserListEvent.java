/*
 * Event listing users with their presence state; it is built without a room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.List;

/**
 * The users with their state.
 */
public class SFUUserListEvent extends AbstractRoomEvent {
    private final List<SFUUser> users;

    public SFUUserListEvent(List<SFUUser> users) {
        super(RoomEventType.SFU_USER_LIST);
        this.users = users;
    }

    public List<SFUUser> getUsers() {
        return users;
    }
}
