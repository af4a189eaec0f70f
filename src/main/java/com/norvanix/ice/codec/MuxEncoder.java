package com.norvanix.ice.codec;

import com.norvanix.crypto.SrtpContext;
import com.norvanix.protocol.message.IceMessage;

import org.ice4j.message.Message;
import org.ice4j.stack.StunStack;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Encodes what an ICE socket sends: STUN messages with the credentials of the stack's agent, and
 * RTP/RTCP protected with this side's SRTP key (dropped before the keys are set). Buffers pass as
 * they are.
 */
public class MuxEncoder extends OneToOneEncoder {

    private final StunStack stunStack;
    private volatile SrtpContext localKey;

    public MuxEncoder(StunStack stunStack) {
        this.stunStack = stunStack;
    }

    public void setClientKey(SrtpContext key) {
        setKey(key);
    }

    public void setServerKey(SrtpContext key) {
        setKey(key);
    }

    private void setKey(SrtpContext key) {
        if (key.isLocal()) {
            localKey = key;
        }
    }

    /**
     * Returns null for media that can not be protected yet.
     */
    public ChannelBuffer encode(Object message) throws Exception {
        if (message instanceof Message) {
            return ChannelBuffers.wrappedBuffer(((Message) message).encode(stunStack));
        }
        if (message instanceof IceMessage) {
            SrtpContext key = localKey;
            return key == null ? null : ChannelBuffers.wrappedBuffer(key.protect(((IceMessage) message).getData()));
        }
        return (ChannelBuffer) message;
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object message) throws Exception {
        return encode(message);
    }
}
