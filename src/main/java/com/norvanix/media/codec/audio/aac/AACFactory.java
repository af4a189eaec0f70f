/*
 * Builds an AAC audio format that takes its sample rate, channels and bit rate from the given
 * settings; the codec factory uses it to answer mpeg4-generic offers.
 */
package com.norvanix.media.codec.audio.aac;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.audio.AudioSettings;

public class AACFactory {

    /**
     * AAC (mpeg4-generic) on payload type 108.
     */
    public static CodecFormat create(AudioSettings settings) {
        CodecFormat aac = new CodecFormat(CodecType.AUDIO, "mpeg4-generic", 108, settings.getSampleRate(), settings.getChannels());
        aac.setBitrate(settings.getBitrate());
        return aac;
    }
}
