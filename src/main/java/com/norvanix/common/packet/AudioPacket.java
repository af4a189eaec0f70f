package com.norvanix.common.packet;

import com.norvanix.core.channel.ChannelData;

/**
 * An encoded audio packet of a mixer: a packet with its channel count and its duration in samples.
 */
public class AudioPacket extends ChannelData {

    private final long duration;
    private long channels;

    public AudioPacket(byte[] payload, long duration) {
        setPayload(payload);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getChannels() {
        return channels;
    }

    public void setChannels(long channels) {
        this.channels = channels;
    }

    /**
     * The payload size in bytes.
     */
    public int getLength() {
        return getPayload().length;
    }
}
