/*
 * Room event carrying the role given to a participant, identified by name, in the named room.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.aaa.model.Role;

/**
 * The participant's role in the room.
 */
public class RoleAssignedEvent extends AbstractRoomEvent {
    private final String name;
    private final Role role;

    public RoleAssignedEvent(String name, Role role, String roomName) {
        super(RoomEventType.ROLE_ASSIGNED, roomName);
        this.name = name;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public Role getRole() {
        return role;
    }
}
