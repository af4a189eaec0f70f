/*
 * Parses a fixed captured RTCP byte sequence packet by packet and checks the timestamp carried by
 * its timestamp item.
 */
package com.norvanix.rtcp;

import com.norvanix.rtcp.CompoundPacket;
import com.norvanix.rtcp.RtcpItem;
import com.norvanix.rtp.rtcp.RtcpPacket;
import com.norvanix.rtcp.RtcpTimestampItem;
import com.norvanix.server.commons.util.HexUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.Test;

public class RtcpParseTest {

    @Test
    public void parseCapturedPacket() throws Exception {
        long expectedNtpTimestamp = 1615;
        // Stays 0 if no timestamp item is found, which fails the assertion.
        long ntpTimestamp = 0;
        // Wrapping the bytes creates a buffer whose reader index advances as packets are parsed.
        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(HexUtils.hexStringToByteArray("80c8000631766190e24916496cccccccebe3003f00000373000c990681ca000631766190011036763437554d484d4b374758552f4d6f000080cf0003317661902a0000010000064f"));

        // Ends only when parsing has consumed every byte, so each parse must advance the reader
        // index.
        while (buffer.readableBytes() > 0) {
            RtcpPacket packet = RtcpPacket.parse(buffer);
            if (packet instanceof CompoundPacket) {
                for (RtcpItem item : ((CompoundPacket)packet).getItems()) {
                    if (item instanceof RtcpTimestampItem) {
                        // If several timestamp items appear, the last one wins.
                        ntpTimestamp = ((RtcpTimestampItem) item).getTimestamp();
                    }
                }
            }
        }

        Assert.assertEquals(expectedNtpTimestamp, ntpTimestamp);
    }

}
