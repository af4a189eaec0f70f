package com.norvanix.media.rtp.frame;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.rtp.frame.type.FrameType;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a stream: its RTP timestamp (90 kHz for video), the time it belongs to in ms (sync
 * time), its type, and the RTP header fields and packets it came in or goes out with.
 */
public abstract class MediaFrame {

    private long timestamp;
    private long syncTime;
    private int sequence;
    private boolean marker;
    private int payload;
    private int orientation;
    private final List<ChannelData> channelData = new ArrayList<>();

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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean getMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    /**
     * The RTP payload type.
     */
    public int getPayload() {
        return payload;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }

    /**
     * The video orientation (CVO) byte.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The RTP packets of this frame.
     */
    public List<ChannelData> getChannelData() {
        return channelData;
    }

    /**
     * Numbers this frame and its packets from next on; returns the number after the last.
     */
    public int stampSequence(int next) {
        sequence = next;
        if (channelData.isEmpty()) {
            return next + 1;
        }
        for (ChannelData data : channelData) {
            data.setSequenceNumber(next++ & 0xFFFF);
        }
        return next;
    }

    public abstract FrameType getFrameType();

    /**
     * The frame type, as {@link #getFrameType()}.
     */
    public FrameType getType() {
        return getFrameType();
    }

    /**
     * The frame type as a decoder takes it.
     */
    public FrameType getCodecData() {
        return getFrameType();
    }

    public long getPresentationTime() {
        return timestamp;
    }

    public int getFlags() {
        return 0;
    }

    /**
     * The duration in the stream's clock units, 0 when unknown.
     */
    public int getDuration() {
        return 0;
    }

    /**
     * The encoded frame; for H.264 Annex B when annexB, else each NAL unit after its 4-byte length.
     */
    public abstract byte[] getData(boolean annexB);

    /**
     * The payload size in bytes.
     */
    public abstract int getSize();
}
