package com.norvanix.rtcp;

import com.norvanix.rtp.rtcp.RtcpPacket;

import java.util.List;

/**
 * RTCP packets sent together in one datagram, as the items read from them.
 */
public class CompoundPacket extends RtcpPacket {

    private final List<RtcpItem> items;

    public CompoundPacket(List<RtcpItem> items) {
        this.items = items;
    }

    public List<RtcpItem> getItems() {
        return items;
    }
}
