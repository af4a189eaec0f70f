/*
 * Carries the 32-bit timestamp that RtcpPacket.parse reads from an extended report timestamp
 * block.
 */
package com.norvanix.rtcp;

public class RtcpTimestampItem extends RtcpItem {

    private final long timestamp;

    public RtcpTimestampItem(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
