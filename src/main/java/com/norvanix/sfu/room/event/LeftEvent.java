package com.norvanix.sfu.room.event;

/**
 * Participant left the room cmd
 */
public class LeftEvent extends AbstractRoomEvent {
    /**
     * Holds the nickname of the participant who left.
     */
    private String name;

    /**
     * Constructor
     *
     * @param name      participant's nickname who left the room
     * @param roomName  room name
     * @param messageId messageId property
     */
    public LeftEvent(String name, String roomName, String messageId) {
        super(RoomEventType.LEFT, roomName, messageId);
        this.name = name;
    }

    /**
     * Constructor
     *
     * @param name     participant's nickname who left the room
     * @param roomName room name
     */
    public LeftEvent(String name, String roomName) {
        // Used when the event does not answer a client request, so no message id is set.
        this(name, roomName, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
