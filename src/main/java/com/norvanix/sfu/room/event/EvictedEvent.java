package com.norvanix.sfu.room.event;

/**
 * The participant was evicted from the room.
 */
public class EvictedEvent extends AbstractRoomEvent {
    private final String name;

    public EvictedEvent(String name, String roomName) {
        super(RoomEventType.EVICTED, roomName);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
