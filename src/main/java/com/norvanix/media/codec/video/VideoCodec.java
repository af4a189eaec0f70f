package com.norvanix.media.codec.video;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;

/**
 * A video codec on the 90 kHz RTP clock; H.264 unless named otherwise.
 */
public class VideoCodec extends CodecFormat {

    public VideoCodec() {
        this("H264", 119);
    }

    public VideoCodec(String name, int pt) {
        super(CodecType.VIDEO, name, pt, 90000, null);
    }
}
