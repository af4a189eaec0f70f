package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessageStatus;

/**
 * The state of a chat message, to its sender or reader.
 */
public class SFUMessageStatusEvent extends AbstractRoomEvent {
    private final SFUMessageStatus status;

    public SFUMessageStatusEvent(SFUMessageStatus status) {
        super(RoomEventType.SFU_MESSAGE_STATE);
        this.status = status;
    }

    public SFUMessageStatus getStatus() {
        return status;
    }
}
