package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

public class TranscoderConfig {
    /**
     * The time base of video samples: the 90 kHz RTP clock.
     */
    public static final AVRational SAMPLE_AV_RATIONAL = new AVRational(1, 90000);
}
