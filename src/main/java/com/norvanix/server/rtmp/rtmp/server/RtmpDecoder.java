/*
 * Turns the raw bytes of one RTMP connection into RtmpMessage objects. state moves from 0 (waiting
 * for C0 and C1) to 1 (waiting for C2) to 2 (chunks), and the handshake reply is written from
 * inside decode. In state 2 each readChunk call either consumes one whole chunk or rewinds to
 * where it started, and per chunk stream id the last header fields are kept so that compressed
 * headers can reuse them. Returning null after consuming bytes lets FrameDecoder call decode again
 * on what is left.
 */
package com.norvanix.server.rtmp.rtmp.server;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * The server side of the plain RTMP handshake (C0+C1 answered with S0+S1+S2, C2 skipped), then the
 * chunk streams, joined into {@link RtmpMessage}s. Set Chunk Size is applied here.
 */
public class RtmpDecoder extends FrameDecoder {

    static final int HANDSHAKE_SIZE = 1536;

    private int state;
    /**
     * Incoming chunk size; 128 until the peer sends Set Chunk Size.
     */
    private int chunkSize = 128;
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();

    /**
     * The header of the last message of a chunk stream, and the message being joined.
     */
    private static class ChunkStream {
        /**
         * Absolute timestamp of the current message.
         */
        long timestamp;
        /**
         * Last timestamp delta, reused when a new message starts with a type 3 header.
         */
        long delta;
        int length;
        int type;
        int streamId;
        /**
         * Whether the last header carried an extended timestamp; type 3 chunks inherit it.
         */
        boolean extended;
        ChannelBuffer payload;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer in) {
        if (state == 0) {
            if (in.readableBytes() < 1 + HANDSHAKE_SIZE) {
                return null;
            }
            // Skips C0, the version byte.
            in.skipBytes(1);
            // S1 has a zero version, so that clients skip the digest check; S2 echoes C1.
            ChannelBuffer reply = ChannelBuffers.buffer(1 + 2 * HANDSHAKE_SIZE);
            // S0: version 3.
            reply.writeByte(3);
            reply.writeZero(HANDSHAKE_SIZE);
            reply.writeBytes(in, HANDSHAKE_SIZE);
            channel.write(reply);
            state = 1;
            return null;
        }
        if (state == 1) {
            if (in.readableBytes() < HANDSHAKE_SIZE) {
                return null;
            }
            in.skipBytes(HANDSHAKE_SIZE);
            state = 2;
            return null;
        }
        return readChunk(in);
    }

    /**
     * Reads one whole chunk or nothing; returns the message that it completes.
     */
    private RtmpMessage readChunk(ChannelBuffer in) {
        int start = in.readerIndex();
        int first = in.readUnsignedByte();
        int fmt = first >> 6;
        int csid = first & 0x3F;
        // Basic header extra bytes (1 for csid 0, 2 for csid 1) plus message header bytes (11, 7,
        // 3, 0 for fmt 0 to 3). Example: first byte 0x43 is fmt 1, csid 3, so 7 more bytes.
        int header = (csid == 0 ? 1 : csid == 1 ? 2 : 0) + (fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0);
        if (in.readableBytes() < header) {
            // Rewinds so the chunk is read whole once more bytes arrive.
            in.readerIndex(start);
            return null;
        }
        if (csid == 0) {
            csid = 64 + in.readUnsignedByte();
        } else if (csid == 1) {
            // The second byte is the high byte, so ids run from 64 to 65599.
            csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
        }
        ChunkStream cs = chunkStreams.computeIfAbsent(csid, id -> new ChunkStream());
        long time = 0;
        int length = cs.length;
        int type = cs.type;
        int streamId = cs.streamId;
        if (fmt <= 2) {
            time = in.readUnsignedMedium();
        }
        if (fmt <= 1) {
            length = in.readUnsignedMedium();
            type = in.readUnsignedByte();
        }
        if (fmt == 0) {
            // The message stream id is little-endian.
            streamId = Integer.reverseBytes(in.readInt());
        }
        boolean extended = fmt <= 2 ? time == 0xFFFFFF : cs.extended;
        if (extended && in.readableBytes() < 4) {
            in.readerIndex(start);
            return null;
        }
        if (extended) {
            time = in.readUnsignedInt();
        }
        // Rest of the message capped at the chunk size: a 300-byte message at size 128 arrives as
        // 128, 128 and 44 bytes.
        int size = Math.min(chunkSize, length - (cs.payload == null ? 0 : cs.payload.writerIndex()));
        if (in.readableBytes() < size) {
            in.readerIndex(start);
            return null;
        }
        if (cs.payload == null) {
            // Only the first chunk of a message sets its timestamp: fmt 0 is absolute, fmt 1 and 2
            // add a delta, fmt 3 repeats the last delta. After 1000 and a fmt 1 delta of 40 the
            // time is 1040, and a following fmt 3 message gets 1080.
            long timestamp = fmt == 0 ? time : cs.timestamp + (fmt == 3 ? cs.delta : time);
            cs.delta = timestamp - cs.timestamp;
            cs.timestamp = timestamp;
            cs.payload = ChannelBuffers.buffer(length);
        }
        cs.length = length;
        cs.type = type;
        cs.streamId = streamId;
        cs.extended = extended;
        cs.payload.writeBytes(in, size);
        // More chunks of this message are still due.
        if (cs.payload.writable()) {
            return null;
        }
        ChannelBuffer body = cs.payload;
        cs.payload = null;
        if (type == RtmpMessage.SET_CHUNK_SIZE) {
            // Applied to the next chunk and not passed on to the handler.
            chunkSize = body.getInt(0);
            return null;
        }
        return new RtmpMessage(type, streamId, cs.timestamp, body);
    }
}
