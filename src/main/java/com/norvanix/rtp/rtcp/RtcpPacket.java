package com.norvanix.rtp.rtcp;

import com.norvanix.rtcp.CompoundPacket;
import com.norvanix.rtcp.RtcpItem;
import com.norvanix.rtcp.RtcpTimestampItem;
import org.jboss.netty.buffer.ChannelBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * An RTCP packet (RFC 3550).
 */
public abstract class RtcpPacket {

    /** Extended report (RFC 3611). */
    private static final int XR = 207;

    /** XR block type of the timestamp block: one 32-bit timestamp. */
    private static final int XR_TIMESTAMP = 42;

    /**
     * Reads the compound packet that fills the buffer, packet by packet; the XR timestamp blocks
     * become its items, other packets are skipped.
     */
    public static RtcpPacket parse(ChannelBuffer buf) {
        List<RtcpItem> items = new ArrayList<>();
        while (buf.readable()) {
            buf.skipBytes(1);
            int type = buf.readUnsignedByte();
            ChannelBuffer body = buf.readSlice(buf.readUnsignedShort() * 4);
            if (type != XR) {
                continue;
            }
            body.skipBytes(4);
            while (body.readable()) {
                int blockType = body.readUnsignedByte();
                body.skipBytes(1);
                ChannelBuffer block = body.readSlice(body.readUnsignedShort() * 4);
                if (blockType == XR_TIMESTAMP) {
                    items.add(new RtcpTimestampItem(block.readUnsignedInt()));
                }
            }
        }
        return new CompoundPacket(items);
    }
}
