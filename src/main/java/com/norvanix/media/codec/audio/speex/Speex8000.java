package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

/**
 * Narrowband Speex, 8 kHz mono, on payload type 98.
 */
public class Speex8000 extends CodecFormat {

    public Speex8000() {
        super(CodecType.AUDIO, "speex", 98, 8000, 1);
    }
}
