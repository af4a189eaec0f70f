package com.norvanix.media.rtp.frame.h264.parser;

import com.norvanix.media.rtp.frame.h264.model.NalUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * NAL unit headers and Annex B start codes.
 */
public class NalUtils {

    /**
     * The nal_unit_type of the byte at offset from the reader index.
     */
    public static int readNalHeader(ChannelBuffer buffer, int offset) {
        return buffer.getByte(buffer.readerIndex() + offset) & 0x1F;
    }

    /**
     * The offset from the reader index, at or after from, of the first start code (00 00 01, or
     * 00 00 00 01 at the zero before it); -1 when there is none.
     */
    public static int findStartCode(ChannelBuffer buffer, int from) {
        int base = buffer.readerIndex();
        for (int i = from; i + 2 < buffer.readableBytes(); i++) {
            if (buffer.getByte(base + i) == 0 && buffer.getByte(base + i + 1) == 0 && buffer.getByte(base + i + 2) == 1) {
                return i > from && buffer.getByte(base + i - 1) == 0 ? i - 1 : i;
            }
        }
        return -1;
    }

    /**
     * The NAL units of an Annex B stream; data without a start code is one unit.
     */
    public static List<NalUnit> splitAnnexB(byte[] data) {
        List<NalUnit> units = new ArrayList<>();
        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
        int start = findStartCode(buffer, 0);
        if (start < 0) {
            units.add(new NalUnit(buffer));
        }
        while (start >= 0) {
            int begin = start + (data[start + 2] == 1 ? 3 : 4);
            int next = findStartCode(buffer, begin);
            int end = next < 0 ? data.length : next;
            if (end > begin) {
                units.add(new NalUnit(ChannelBuffers.wrappedBuffer(Arrays.copyOfRange(data, begin, end))));
            }
            start = next;
        }
        return units;
    }
}
