package com.norvanix.media.rtp.format.aac;

/**
 * The RTP modes of mpeg4-generic AAC (RFC 3640); toString is the SDP mode value.
 */
public enum AacMode {
    HBR("AAC-hbr");

    private final String value;

    AacMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
