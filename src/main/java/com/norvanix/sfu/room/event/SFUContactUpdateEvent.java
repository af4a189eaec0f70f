/*
 * Event carrying a contact's new state; it is built without a room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

/**
 * A contact's new state.
 */
public class SFUContactUpdateEvent extends AbstractRoomEvent {
    private final SFUUser user;

    public SFUContactUpdateEvent(SFUUser user) {
        super(RoomEventType.SFU_CONTACT_UPDATE);
        this.user = user;
    }

    public SFUUser getUser() {
        return user;
    }
}
