package com.norvanix.media.rtp.frame.video.h264;

import com.norvanix.media.rtp.frame.h264.model.SliceType;
import com.norvanix.media.rtp.frame.video.params.BitReader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * One H.264 NAL unit, its header byte first.
 */
public class NalUnit {

    private ChannelBuffer buffer;

    public NalUnit(ChannelBuffer buffer) {
        this.buffer = buffer;
    }

    public ChannelBuffer getBuffer() {
        return buffer;
    }

    public void setPayload(byte[] payload) {
        buffer = ChannelBuffers.wrappedBuffer(payload);
    }

    /**
     * The unit's readable bytes, header byte first.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return bytes;
    }

    /**
     * nal_unit_type: 5 IDR slice, 7 SPS, 8 PPS, ...
     */
    public int getType() {
        return buffer.getByte(buffer.readerIndex()) & 0x1F;
    }

    /**
     * The slice_type of a slice (types 1 and 5), null for other units.
     */
    public SliceType getSliceType() {
        if (getType() != 1 && getType() != 5) {
            return null;
        }
        BitReader reader = new BitReader(getBytes());
        reader.ue(0);
        return SliceType.values()[reader.ue(0) % 5];
    }
}
