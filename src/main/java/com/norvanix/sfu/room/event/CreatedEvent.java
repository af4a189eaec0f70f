package com.norvanix.sfu.room.event;

/**
 * Room created command
 */
public class CreatedEvent extends AbstractRoomEvent {
    /**
     * May be null; it is sent as given with the creation event.
     */
    private String inviteId;

    /**
     * Constructor
     *
     * @param roomName room name
     * @param inviteId invite id
     * @param messageId messageId property
     */
    public CreatedEvent(String roomName, String inviteId, String messageId) {
        super(RoomEventType.CREATED, roomName, messageId);
        this.inviteId = inviteId;
    }

    /**
     * Constructor
     *
     * @param roomName room name
     * @param inviteId invite id
     */
    public CreatedEvent(String roomName, String inviteId) {
        // Used when the event does not answer a client request, so no message id is set.
        this(roomName, inviteId, null);
    }

    public String getInviteId() {
        return inviteId;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }
}
