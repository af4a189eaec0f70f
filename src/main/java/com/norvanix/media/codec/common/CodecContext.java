package com.norvanix.media.codec.common;

/**
 * The codec state of a depacketized stream; H.264 frames carry their own parameter sets, so it
 * holds none.
 */
public class CodecContext {
}
