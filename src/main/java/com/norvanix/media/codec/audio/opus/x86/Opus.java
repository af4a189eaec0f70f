/*
 * Opus audio format on payload type 111, with a 48 kHz clock and two channels.
 */
package com.norvanix.media.codec.audio.opus.x86;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

public class Opus extends CodecFormat {

    public Opus() {
        super(CodecType.AUDIO, "opus", 111, 48000, 2);
    }
}
