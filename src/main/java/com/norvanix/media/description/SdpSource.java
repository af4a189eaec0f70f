package com.norvanix.media.description;

/**
 * The RTP source an SDP media announces with a=ssrc; 0 when it announces none.
 */
public class SdpSource {

    private final long ssrc;

    public SdpSource(long ssrc) {
        this.ssrc = ssrc;
    }

    public long getSsrc() {
        return ssrc;
    }
}
