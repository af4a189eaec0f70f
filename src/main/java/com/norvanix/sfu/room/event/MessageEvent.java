package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.Message;

/**
 * A data channel message from another participant of the room.
 */
public class MessageEvent extends AbstractRoomEvent {
    private final Message message;

    public MessageEvent(Message message, String roomName) {
        super(RoomEventType.MESSAGE, roomName);
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
