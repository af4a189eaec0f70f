package com.norvanix.rtp.header.extension;

/**
 * What an RTP header extension carries, once negotiated.
 */
public enum AttributeType {
    SDES_MID, VIDEO_ORIENTATION
}
