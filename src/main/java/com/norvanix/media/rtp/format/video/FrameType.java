package com.norvanix.media.rtp.format.video;

/**
 * The frame types under this package's name; the values are those of
 * {@link com.norvanix.media.rtp.frame.type.FrameType}.
 */
public final class FrameType {
    public static final com.norvanix.media.rtp.frame.type.FrameType videoFrameKey = com.norvanix.media.rtp.frame.type.FrameType.videoFrameKey;

    private FrameType() {
    }
}
