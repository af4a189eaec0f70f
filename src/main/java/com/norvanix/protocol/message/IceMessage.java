package com.norvanix.protocol.message;

/**
 * A plain RTP or RTCP packet carried over an ICE socket: the socket's codecs protect it with SRTP
 * on the way out and give it back unprotected on the way in.
 */
public class IceMessage {

    private final byte[] data;

    public IceMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * RTCP by its packet type (RFC 5761: 192 to 223 on RTP and RTCP multiplexed on one port).
     */
    public boolean isRtcp() {
        return isRtcp(data);
    }

    public static boolean isRtcp(byte[] packet) {
        int type = packet[1] & 0xff;
        return type >= 192 && type <= 223;
    }
}
