package com.norvanix.sfu.room.event;

/**
 * The participant was taken out of the room with its session kept open.
 */
public class DetachedEvent extends AbstractRoomEvent {
    private final String name;

    public DetachedEvent(String name, String roomName) {
        super(RoomEventType.DETACHED, roomName);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
