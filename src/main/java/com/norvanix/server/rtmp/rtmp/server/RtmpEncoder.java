/*
 * Writes each RtmpMessage as a type 0 chunk header followed by its body split into chunks, with a
 * one-byte type 3 header before every continuation; anything else written to the channel, such as
 * the handshake reply, passes unchanged. The outgoing chunk size changes only after a Set Chunk
 * Size message has itself been encoded.
 */
package com.norvanix.server.rtmp.rtmp.server;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Cuts each {@link RtmpMessage} into chunks, all of one message in one buffer: a full header, then
 * continuation chunks. The chunk size is the one this side last set; other buffers pass as they
 * are.
 */
public class RtmpEncoder extends OneToOneEncoder {

    private volatile int chunkSize = 128;

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
        if (!(msg instanceof RtmpMessage)) {
            return msg;
        }
        RtmpMessage message = (RtmpMessage) msg;
        int type = message.getType();
        // Protocol control types up to 6 use chunk stream 2, audio 4, video 6 and all others 3.
        int csid = type <= RtmpMessage.PEER_BANDWIDTH ? 2 : type == RtmpMessage.AUDIO ? 4 : type == RtmpMessage.VIDEO ? 6 : 3;
        ChannelBuffer body = message.getBody();
        int length = body.readableBytes();
        long timestamp = message.getTimestamp();
        boolean extended = timestamp >= 0xFFFFFF;
        // 16 bytes cover the 12-byte header and one extended timestamp; each further chunk adds at
        // most 5.
        ChannelBuffer out = ChannelBuffers.buffer(16 + length + (length / chunkSize + 1) * 5);
        out.writeByte(csid);
        out.writeMedium(extended ? 0xFFFFFF : (int) timestamp);
        out.writeMedium(length);
        out.writeByte(type);
        out.writeInt(Integer.reverseBytes(message.getStreamId()));
        // The loop update writes the continuation header and the break on the last chunk skips it,
        // so no header trails; with extended timestamps every chunk repeats the 4-byte time.
        for (int offset = 0; ; out.writeByte(0xC0 | csid)) {
            if (extended) {
                out.writeInt((int) timestamp);
            }
            int size = Math.min(chunkSize, length - offset);
            out.writeBytes(body, body.readerIndex() + offset, size);
            offset += size;
            if (offset >= length) {
                break;
            }
        }
        if (type == RtmpMessage.SET_CHUNK_SIZE) {
            chunkSize = body.getInt(body.readerIndex());
        }
        return out;
    }
}
