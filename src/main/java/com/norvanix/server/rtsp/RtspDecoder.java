/*
 * Splits the bytes of an RTSP connection into RtspMessage objects, one per call: either a 4-byte
 * "$" header with its packet, or a text head that ends at a blank line, followed by a body of
 * Content-Length bytes. A null return means the data is incomplete. The reader index is not moved
 * in that case, and FrameDecoder calls again when more bytes arrive. Only a finished message moves
 * the reader index past itself.
 */
package com.norvanix.server.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Reads the {@link RtspMessage}s of an RTSP connection, both sides: requests or responses, and
 * the interleaved packets between them.
 */
public class RtspDecoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
        int start = buffer.readerIndex();
        // Four bytes are both the size of the interleaved header and the width of the CRLFCRLF
        // search, so fewer bytes decide nothing.
        if (buffer.readableBytes() < 4) {
            return null;
        }
        if (buffer.getByte(start) == '$') {
            // For example, bytes 24 01 00 0A give channel 1 and length 10, so 14 readable bytes
            // are needed.
            int length = buffer.getUnsignedShort(start + 2);
            if (buffer.readableBytes() < 4 + length) {
                return null;
            }
            byte[] data = new byte[length];
            buffer.getBytes(start + 4, data);
            buffer.skipBytes(4 + length);
            return new RtspMessage(null, null, null, buffer.getUnsignedByte(start + 1), data);
        }
        // The search stops three bytes short of the writer index so that getInt never reads past
        // the written bytes. The result is the index of the blank line's first CR, or -1.
        int end = buffer.indexOf(start, buffer.writerIndex() - 3, (b, i) -> b.getInt(i) == 0x0D0A0D0A);
        if (end < 0) {
            return null;
        }
        String[] lines = buffer.toString(start, end - start, StandardCharsets.UTF_8).split("\r\n");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A line with no colon gets an empty name and the whole trimmed line as its value. A
            // repeated name keeps its last value.
            headers.put(lines[i].substring(0, Math.max(0, colon)).trim(), lines[i].substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
        // The indexes are absolute: the body starts four bytes after end, so the whole message
        // must already be written.
        if (buffer.writerIndex() < end + 4 + length) {
            return null;
        }
        buffer.readerIndex(end + 4 + length);
        return new RtspMessage(lines[0], headers, buffer.toString(end + 4, length, StandardCharsets.UTF_8), -1, null);
    }
}
