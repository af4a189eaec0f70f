package com.norvanix.sfu.room.event.data;

/**
 * A data channel message relayed to the other participants of a room.
 */
public class Message {
    private final String from;
    private final String payload;

    public Message(String from, String payload) {
        this.from = from;
        this.payload = payload;
    }

    public String getFrom() {
        return from;
    }

    public String getPayload() {
        return payload;
    }
}
