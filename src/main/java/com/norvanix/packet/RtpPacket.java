/*
 * Reads the fixed 12-byte header fields, then finds where the payload starts from the CSRC count
 * and any extension, and drops the padding at the end. toBytes always writes version 2 with no
 * CSRCs, extension or padding, whatever was skipped when reading.
 */
package com.norvanix.packet;

import com.norvanix.core.channel.ChannelData;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RTP packet (RFC 3550) in its wire form: read from bytes, written back with a 12-byte header.
 */
public class RtpPacket extends ChannelData {

    public RtpPacket() {
    }

    /**
     * Reads a packet; CSRCs, header extension and padding are skipped.
     */
    public RtpPacket(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        int first = buffer.get() & 0xFF;
        int second = buffer.get() & 0xFF;
        setMarker((second & 0x80) != 0);
        setPayloadType(second & 0x7F);
        setSequenceNumber(buffer.getShort() & 0xFFFF);
        setRtpTimestamp(buffer.getInt() & 0xFFFFFFFFL);
        setSsrc(buffer.getInt() & 0xFFFFFFFFL);
        // The low four bits count the CSRCs, e.g. two CSRCs put the payload, or the extension, at
        // byte 20.
        int offset = 12 + 4 * (first & 0x0F);
        if ((first & 0x10) != 0) {
            // The extension's own length is in words, after its 4-byte header, e.g. length 3 adds
            // 16 bytes.
            offset += 4 + 4 * (buffer.getShort(offset + 2) & 0xFFFF);
        }
        // With the padding bit set, the last byte gives how many bytes to drop from the end.
        int end = (first & 0x20) != 0 ? packet.length - (packet[packet.length - 1] & 0xFF) : packet.length;
        setPayload(Arrays.copyOfRange(packet, offset, end));
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(12 + getPayload().length);
        buffer.put((byte) 0x80);
        buffer.put((byte) ((getMarker() ? 0x80 : 0) | getPayloadType()));
        buffer.putShort((short) getSequenceNumber());
        // The int casts keep the low 32 bits of the long values.
        buffer.putInt((int) getRtpTimestamp());
        buffer.putInt((int) getSsrc());
        buffer.put(getPayload());
        return buffer.array();
    }
}
