/*
 * Event telling a user that a contact was removed; it carries no room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

/**
 * A contact left the contact list.
 */
public class SFUContactRemovedEvent extends AbstractRoomEvent {
    private final SFUUser user;

    public SFUContactRemovedEvent(SFUUser user) {
        super(RoomEventType.SFU_CONTACT_REMOVED);
        this.user = user;
    }

    public SFUUser getUser() {
        return user;
    }
}
