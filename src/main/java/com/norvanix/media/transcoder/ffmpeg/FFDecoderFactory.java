package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderConfig;

public class FFDecoderFactory {

    /**
     * A decoder of the given config; JNI is the one mode.
     */
    public static FFDecoder createDecoder(DecoderConfig config, TranscoderMode mode) {
        return new FFDecoder(config);
    }
}
