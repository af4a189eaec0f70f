package com.norvanix.media.rtp.frame;

import com.norvanix.media.rtp.frame.type.FrameType;

/**
 * A frame of a stream: its RTP timestamp (90 kHz for video), the time it belongs to in ms (sync
 * time) and its type.
 */
public abstract class MediaFrame {

    private long timestamp;
    private long syncTime;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public abstract FrameType getFrameType();

    /**
     * The frame type, as {@link #getFrameType()}.
     */
    public FrameType getType() {
        return getFrameType();
    }

    /**
     * The payload size in bytes.
     */
    public abstract int getSize();
}
