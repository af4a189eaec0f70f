package com.norvanix.sfu.room.event;

/**
 * Participant joined the room cmd
 */
public class JoinedEvent extends AbstractRoomEvent {
    /**
     * Holds the participant's nickname, not a user ID.
     */
    private String name;

    /**
     * Constructor
     *
     * @param name      participant's nickname
     * @param roomName  room name
     * @param messageId messageId property
     */
    public JoinedEvent(String name, String roomName, String messageId) {
        super(RoomEventType.JOINED, roomName, messageId);
        this.name = name;
    }

    /**
     * Constructor
     *
     * @param name     participant's nickname
     * @param roomName room name
     */
    public JoinedEvent(String name, String roomName) {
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
