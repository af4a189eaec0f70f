package com.norvanix.media.rtp.frame.h264.model;

/**
 * H.264 slice_type modulo 5, in its coded order.
 */
public enum SliceType {
    P, B, I, SP, SI
}
