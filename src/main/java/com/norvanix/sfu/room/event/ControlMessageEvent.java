/*
 * Wraps a control message from a participant as a CONTROL_MESSAGE room event for the named room;
 * getMessage returns the message as given.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.ControlMessage;

/**
 * A control message from another participant of the room.
 */
public class ControlMessageEvent extends AbstractRoomEvent {
    private final ControlMessage message;

    public ControlMessageEvent(ControlMessage message, String roomName) {
        super(RoomEventType.CONTROL_MESSAGE, roomName);
        this.message = message;
    }

    public ControlMessage getMessage() {
        return message;
    }
}
