/*
 * Builds the HTTP/2 connection handler and registers that same handler as the frame listener, so
 * one object both writes frames and receives them.
 */
package com.norvanix.server.hls2;

import io.netty.handler.codec.http2.AbstractHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.Http2ConnectionDecoder;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2Settings;

public class Http2HandlerBuilder extends AbstractHttp2ConnectionHandlerBuilder<Http2HlsHandler, Http2HandlerBuilder> {
    /**
     * Public entry point; the parent build assembles the codec and settings, then calls the
     * three-argument build below.
     */
    @Override
    public Http2HlsHandler build() {
        return super.build();
    }

    @Override
    protected Http2HlsHandler build(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder, Http2Settings initialSettings) {
        Http2HlsHandler handler = new Http2HlsHandler(decoder, encoder, initialSettings);
        frameListener(handler);
        return handler;
    }
}
