/*
 * G.711 μ-law as the static PCMU format: payload type 0, 8 kHz mono.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

public class G711Ulaw extends CodecFormat {

    public G711Ulaw() {
        super(CodecType.AUDIO, "PCMU", 0, 8000, 1);
    }
}
