/*
 * Gives a fresh Opus format, 48 kHz stereo on payload type 111, each call.
 */
package com.norvanix.media.codec.audio.opus;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.opus.x86.Opus;

public class OpusFactory {

    public static CodecFormat newOpusCodec() {
        return new Opus();
    }
}
