/*
 * Delegates to the params SpsCodec, parsing into this package's SeqParamSet so callers receive
 * that type.
 */
package com.norvanix.media.rtp.frame.h264.parser;

/**
 * The SPS codec under this package's name.
 */
public class SpsCodec {

    public static SeqParamSet decode(byte[] sps) {
        return com.norvanix.media.rtp.frame.video.params.SpsCodec.parse(sps, new SeqParamSet());
    }

    public static byte[] encode(SeqParamSet set, int originalLength) {
        return com.norvanix.media.rtp.frame.video.params.SpsCodec.encode(set);
    }
}
