package com.norvanix.server.commons.rmi.data.impl;

/**
 * An event that a client sends about one of its streams.
 */
public class StreamEvent {

    private String mediaSessionId;

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
    public String toString() {
        return "StreamEvent{mediaSessionId=" + mediaSessionId + "}";
    }
}
