package com.norvanix.sfu.handler.data;

/**
 * An SDP offer or answer between a client and its session in a room.
 */
public class SdpInfo {
    private String type;
    private String sdp;

    public SdpInfo() {
    }

    public SdpInfo(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }

    /**
     * offer or answer.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }
}
