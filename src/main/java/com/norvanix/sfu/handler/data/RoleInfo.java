/*
 * Names a room, a participant in it by nickname, and the Role to give that participant.
 */
package com.norvanix.sfu.handler.data;

import com.norvanix.sfu.aaa.model.Role;

/**
 * A request to give a room participant a role.
 */
public class RoleInfo extends EmptyMessage {
    private String roomName;
    /**
     * The participant is found by nickname, not by user id.
     */
    private String nickname;
    private Role role;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * Lists all three fields but not the message id.
     */
    @Override
    public String toString() {
        return "RoleInfo{roomName=" + roomName + ", nickname=" + nickname + ", role=" + role + "}";
    }
}
