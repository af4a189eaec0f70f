/*
 * Builds Netty full HTTP/1.1 responses whose Content-Length header matches the body's byte count;
 * the empty variant goes through createWithContent too.
 */
package com.norvanix.server.http;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * HTTP/1.1 responses with their content length set.
 */
public class HttpResponses {

    private HttpResponses() {
    }

    public static FullHttpResponse createEmpty(HttpResponseStatus status) {
        // An empty array gives a zero-length body and a Content-Length of 0.
        return createWithContent(status, new byte[0]);
    }

    public static FullHttpResponse createWithContent(HttpResponseStatus status, byte[] content) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(content));
        // The length comes from the array the buffer wraps, so the header counts exactly the bytes
        // sent; wrappedBuffer shares the array rather than copying it.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, content.length);
        return response;
    }
}
