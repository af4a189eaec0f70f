/*
 * Picks the handler chain for a TLS connection once ALPN settles: h2 gets the HTTP/2 connection
 * handler, and http/1.1 gets a codec, an aggregator and the HTTP/1.1 HLS handler.
 */
package com.norvanix.server.hls2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;

/**
 * Chooses the HTTP/2 or HTTP/1.1 pipeline by the protocol negotiated with ALPN.
 */
public class AlpnHandler extends ApplicationProtocolNegotiationHandler {
    private static final int MAX_CONTENT_LENGTH = 1024 * 100;

    protected AlpnHandler() {
        // HTTP/1.1 is the fallback protocol, used when the peer negotiates none.
        super(ApplicationProtocolNames.HTTP_1_1);
    }

    @Override
    protected void configurePipeline(ChannelHandlerContext ctx, String protocol) throws Exception {
        if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
            ctx.pipeline().addLast(new Http2HandlerBuilder().build());
            return;
        }

        if (ApplicationProtocolNames.HTTP_1_1.equals(protocol)) {
            // Order matters: the aggregator consumes the codec's message parts and hands whole
            // requests, up to 102400 bytes, to the HLS handler.
            ctx.pipeline().addLast(new HttpServerCodec(),
                    new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                    new Http1HlsHandler());
            return;
        }
        throw new IllegalStateException("unknown protocol: " + protocol);
    }
}
