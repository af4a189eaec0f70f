/*
 * G.711 A-law as the static PCMA format: payload type 8, 8 kHz mono.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

public class G711Alaw extends CodecFormat {

    public G711Alaw() {
        super(CodecType.AUDIO, "PCMA", 8, 8000, 1);
    }
}
