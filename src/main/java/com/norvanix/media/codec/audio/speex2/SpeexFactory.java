package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

public class SpeexFactory {

    /**
     * Wideband Speex, 16 kHz mono, on payload type 97.
     */
    public static CodecFormat newSpeexCodec() {
        return new CodecFormat(CodecType.AUDIO, "speex", 97, 16000, 1);
    }
}
