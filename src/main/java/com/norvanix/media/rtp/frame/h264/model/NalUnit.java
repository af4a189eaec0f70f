package com.norvanix.media.rtp.frame.h264.model;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The NAL unit under this package's name.
 */
public class NalUnit extends com.norvanix.media.rtp.frame.video.h264.NalUnit {

    public NalUnit(ChannelBuffer buffer) {
        super(buffer);
    }
}
