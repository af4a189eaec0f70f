package com.norvanix.media.rtp.frame.video.h264;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * One H.264 NAL unit, its header byte first.
 */
public class NalUnit {

    private final ChannelBuffer buffer;

    public NalUnit(ChannelBuffer buffer) {
        this.buffer = buffer;
    }

    public ChannelBuffer getBuffer() {
        return buffer;
    }

    /**
     * nal_unit_type: 5 IDR slice, 7 SPS, 8 PPS, ...
     */
    public int getType() {
        return buffer.getByte(buffer.readerIndex()) & 0x1F;
    }
}
