/*
 * Names a room and whether its waiting room should be on.
 */
package com.norvanix.sfu.handler.data;

/**
 * A request to turn a room's waiting room on or off.
 */
public class WaitingRoomConfig extends EmptyMessage {
    private String name;
    /**
     * A primitive, so it reads false when absent and the request turns the waiting room off.
     */
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Shows both fields; the message id is not printed.
     */
    @Override
    public String toString() {
        return "WaitingRoomConfig{name=" + name + ", enabled=" + enabled + "}";
    }
}
