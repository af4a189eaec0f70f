/*
 * A control message between participants of a room. It is either sent to one nickname or to all
 * when broadcast is set, and its payload is an untyped object.
 */
package com.norvanix.sfu.room.event.data;

import com.norvanix.sfu.handler.data.EmptyMessage;

/**
 * A control message between the participants of a room: to one nickname, or to all when broadcast.
 */
public class ControlMessage extends EmptyMessage {
    private String from;
    private String to;
    private boolean broadcast;
    private Object payload;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * A boolean getter named with get rather than is; renaming it could change how the property is
     * exposed by anything that reads getters.
     */
    public boolean getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Leaves out the payload, so log output shows only who sent the message and where it went.
        return "ControlMessage{from=" + from + ", to=" + to + ", broadcast=" + broadcast + "}";
    }
}
