/*
 * Carries a room name, the waiting user's id and whether the owner admits that user.
 */
package com.norvanix.sfu.handler.data;

/**
 * The owner's answer to a user waiting to enter a room.
 */
public class WaitingRoomUpdate extends EmptyMessage {
    private String name;
    private String userId;
    /**
     * A primitive, so an update without it means not admitted.
     */
    private boolean authorized;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A boolean getter named get, not is; callers use getAuthorized.
     */
    public boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    @Override
    public String toString() {
        return "WaitingRoomUpdate{name=" + name + ", userId=" + userId + ", authorized=" + authorized + "}";
    }
}
