/*
 * Event carrying a contact invite to the invited user; it is built without a room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.handler.data.Invite;

/**
 * A contact invite, to the invited user.
 */
public class SFUContactInviteEvent extends AbstractRoomEvent {
    private final Invite invite;

    public SFUContactInviteEvent(Invite invite) {
        super(RoomEventType.SFU_CONTACT_INVITE);
        this.invite = invite;
    }

    public Invite getInvite() {
        return invite;
    }
}
