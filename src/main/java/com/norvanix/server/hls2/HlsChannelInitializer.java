/*
 * Sets up each accepted connection. With an SslContext it adds a TLS handler followed by
 * AlpnHandler; without one it adds a plain HTTP/1.1 codec, an aggregator and Http1HlsHandler.
 */
package com.norvanix.server.hls2;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;

/**
 * A connection of the LL-HLS server: over TLS, HTTP/2 or HTTP/1.1 as ALPN chooses; in clear,
 * HTTP/1.1.
 */
public class HlsChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Requests are capped at 102400 bytes.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 100;

    private final SslContext sslContext;

    public HlsChannelInitializer(SslContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        if (sslContext != null) {
            // The order matters: AlpnHandler has to follow the TLS handler so that it sees the
            // decrypted connection.
            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new AlpnHandler());
        } else {
            ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH), new Http1HlsHandler());
        }
    }
}
