package com.norvanix.media.rtp.packet.header;

import com.norvanix.media.rtp.frame.type.FrameType;

/**
 * The video frame types an RTP packet's frame may be of.
 */
public final class RtpPacketHeader {
    public static final FrameType videoFrameKey = FrameType.videoFrameKey;
    public static final FrameType videoFrameDelta = FrameType.videoFrameInter;

    private RtpPacketHeader() {
    }
}
