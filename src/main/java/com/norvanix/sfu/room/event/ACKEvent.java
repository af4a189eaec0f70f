package com.norvanix.sfu.room.event;

/**
 * Acknowledge of a client's request or message, by its message id.
 */
public class ACKEvent extends AbstractRoomEvent {

    public ACKEvent(String roomName, String messageId) {
        super(RoomEventType.ACK, roomName, messageId);
    }
}
