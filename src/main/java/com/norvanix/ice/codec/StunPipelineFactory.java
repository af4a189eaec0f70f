/*
 * Builds a new pipeline for each ICE UDP channel: each gets its own decoder and encoder, holding
 * that socket's keys, while all of them share the one handler given here.
 */
package com.norvanix.ice.codec;

import org.ice4j.stack.StunStack;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * The pipeline of an ICE UDP socket: the demultiplexer, the encoder and the socket's handler.
 */
public class StunPipelineFactory implements ChannelPipelineFactory {

    private final ChannelHandler lastHandler;
    private final StunStack stunStack;

    public StunPipelineFactory(ChannelHandler lastHandler, StunStack stunStack) {
        this.lastHandler = lastHandler;
        this.stunStack = stunStack;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        // The decoder comes before the handler so the handler sees decoded messages; the encoder
        // only acts on writes, which Netty passes from the handler back toward the socket.
        pipeline.addLast("mux_decoder", new MuxDecoder());
        pipeline.addLast("mux_encoder", new MuxEncoder(stunStack));
        pipeline.addLast("handler", lastHandler);
        return pipeline;
    }
}
