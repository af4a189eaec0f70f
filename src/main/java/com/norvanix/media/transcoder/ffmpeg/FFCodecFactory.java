package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.sdk.setting.Settings;

/**
 * Decoders (in the mode of DECODER_MODE) and encoders; JNI is the one mode.
 */
public class FFCodecFactory {

    public static FFDecoder createDecoder(DecoderConfig config) {
        return FFDecoderFactory.createDecoder(config, Settings.DECODER_MODE.getValue());
    }

    public static FFEncoder createEncoder(EncoderConfig config) {
        return new FFEncoder(config);
    }
}
