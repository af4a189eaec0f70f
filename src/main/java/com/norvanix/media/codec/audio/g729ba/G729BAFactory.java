package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

public class G729BAFactory {

    /**
     * G.729 Annex B on payload type 18; FFmpeg decodes it and has no encoder.
     */
    public static CodecFormat newG729BACodec() {
        return new CodecFormat(CodecType.AUDIO, "G729", 18, 8000, 1);
    }
}
