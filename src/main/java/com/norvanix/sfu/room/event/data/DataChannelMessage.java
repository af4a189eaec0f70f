package com.norvanix.sfu.room.event.data;

/**
 * A text message, or one part of it, that a participant sent over its data channel.
 */
public class DataChannelMessage {
    private final String id;
    private final String payload;
    private final boolean last;

    public DataChannelMessage(String id, String payload, boolean last) {
        this.id = id;
        this.payload = payload;
        this.last = last;
    }

    public String getId() {
        return id;
    }

    /**
     * The text of this part.
     */
    public String encode() {
        return payload;
    }

    /**
     * Whether this is the last part of the message.
     */
    public boolean isLast() {
        return last;
    }
}
