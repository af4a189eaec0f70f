package com.norvanix.sfu.room.event;

/**
 * Room event
 */
public abstract class AbstractRoomEvent {
    private final RoomEventType type;
    private final String roomName;
    /**
     * Not final, so subclasses built through constructors without a message id can set it
     * afterwards; it is null when the event is not a reply.
     */
    private String internalMessageId;

    /**
     * Abstract constructor
     *
     * @param type          event type
     * @param roomName      room name
     * @param messageId     message id property
     */
    public AbstractRoomEvent(RoomEventType type, String roomName, String messageId) {
        this.type = type;
        this.roomName = roomName;
        internalMessageId = messageId;
    }

    /**
     * Abstract constructor
     *
     * @param type          event type
     * @param roomName      room name
     */
    public AbstractRoomEvent(RoomEventType type, String roomName) {
        this(type, roomName, null);
    }

    /**
     * Abstract constructor
     *
     * @param type event type
     */
    public AbstractRoomEvent(RoomEventType type) {
        // Events without a room get an empty room name, not null.
        this(type, "");
    }

    /**
     * @return event type
     */
    public RoomEventType getType() {
        return type;
    }

    /**
     * @return room name
     */
    public String getRoomName() {
        return roomName;
    }

    public String getInternalMessageId() {
        return internalMessageId;
    }

    public void setInternalMessageId(String id) {
        this.internalMessageId = id;
    }
}
