package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * A chat message, to a member of the chat.
 */
public class SFUMessageEvent extends AbstractRoomEvent {
    private final SFUMessage message;

    public SFUMessageEvent(SFUMessage message) {
        super(RoomEventType.SFU_MESSAGE);
        this.message = message;
    }

    public SFUMessage getMessage() {
        return message;
    }
}
