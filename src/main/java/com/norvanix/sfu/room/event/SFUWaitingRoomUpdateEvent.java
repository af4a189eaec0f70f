package com.norvanix.sfu.room.event;

/**
 * The room's waiting room was turned on or off.
 */
public class SFUWaitingRoomUpdateEvent extends AbstractRoomEvent {
    private final boolean enabled;

    public SFUWaitingRoomUpdateEvent(String roomName, String messageId, boolean enabled) {
        super(RoomEventType.SFU_WAITING_ROOM_UPDATE, roomName, messageId);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
