package com.norvanix.media.frame;

import com.norvanix.media.codec.CodecFormat;

/**
 * The audio frame under this package's name.
 */
public class AudioFrame extends com.norvanix.media.rtp.frame.AudioFrame {

    public AudioFrame(CodecFormat codec, byte[] payload, long timestamp, long syncTime) {
        super(codec, payload, timestamp, syncTime);
    }
}
