package com.norvanix.media.frame;

import com.norvanix.media.codec.CodecFormat;

/**
 * The audio frame under this package's name, its RTP timestamp and time in ms also as fields.
 */
public class AudioFrame extends com.norvanix.media.rtp.frame.AudioFrame {

    public final long rtpTimestamp;
    public final long timestamp;

    public AudioFrame(CodecFormat codec, byte[] payload, long timestamp, long syncTime) {
        super(codec, payload, timestamp, syncTime);
        this.rtpTimestamp = timestamp;
        this.timestamp = syncTime;
    }
}
