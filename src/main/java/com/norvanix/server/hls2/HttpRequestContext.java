/*
 * Pairs an aggregated HTTP/1.1 request with its channel context; because it is not an
 * Http2StreamRequest, the base class sends its errors through the HTTP/1.1 helpers.
 */
package com.norvanix.server.hls2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

public class HttpRequestContext extends RequestHandlerBase {
    private FullHttpRequest request;

    public HttpRequestContext(ChannelHandlerContext ctx, FullHttpRequest request) {
        super(ctx);
        this.request = request;
    }

    public FullHttpRequest getRequest() {
        return request;
    }
}
