package com.norvanix.media.rtp.frame.h264.parser;

/**
 * The SPS fields under this package's name.
 */
public class SeqParamSet extends com.norvanix.media.rtp.frame.video.params.SeqParamSet {
}
