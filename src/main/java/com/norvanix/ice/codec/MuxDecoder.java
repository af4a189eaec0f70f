package com.norvanix.ice.codec;

import com.norvanix.crypto.SrtpContext;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.media.utils.BufferUtils;
import com.norvanix.protocol.message.ChannelData;
import com.norvanix.protocol.message.IceMessage;

import java.util.ArrayList;
import java.util.List;

import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells apart what arrives on an ICE socket by its first byte (RFC 7983): STUN becomes an ice4j
 * {@link Message}, TURN channel data a {@link ChannelData}, DTLS stays a buffer, and SRTP/SRTCP is
 * unprotected into an {@link IceMessage} once the keys are set and the decoder is ready. Anything
 * else, and media before that, is dropped.
 */
public class MuxDecoder extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(MuxDecoder.class);

    private volatile SrtpContext remoteKey;
    private volatile boolean ready;

    public void setClientKey(SrtpContext key) {
        setKey(key);
    }

    public void setServerKey(SrtpContext key) {
        setKey(key);
    }

    /**
     * Keeps the key of the peer's packets.
     */
    private void setKey(SrtpContext key) {
        if (!key.isLocal()) {
            remoteKey = key;
        }
    }

    public void setReady() {
        ready = true;
    }

    public List<Object> decode(ChannelBuffer buffer) throws Exception {
        List<Object> messages = new ArrayList<>(1);
        int first = buffer.getUnsignedByte(buffer.readerIndex());
        if (first < 4) {
            byte[] data = BufferUtils.toByteArray(buffer);
            messages.add(Message.decode(data, 0, data.length));
        } else if (first >= 20 && first < 64) {
            messages.add(buffer);
        } else if (first >= 64 && first < 80) {
            messages.add(new ChannelData(buffer.getUnsignedShort(buffer.readerIndex()),
                    BufferUtils.toByteArray(buffer.slice(buffer.readerIndex() + 4, buffer.readableBytes() - 4))));
        } else if (first >= 128 && first < 192 && ready) {
            byte[] packet = remoteKey.unprotect(BufferUtils.toByteArray(buffer));
            if (packet != null) {
                messages.add(new IceMessage(packet));
            } else {
                log.debug("Dropped a packet that failed SRTP authentication");
            }
        }
        return messages;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof DecoderReadyEvent) {
            setReady();
        } else {
            for (Object message : decode((ChannelBuffer) e.getMessage())) {
                Channels.fireMessageReceived(ctx, message, e.getRemoteAddress());
            }
        }
    }
}
