/*
 * Holds the channel context for one request and sends error replies in that request's protocol.
 * Http2StreamRequest instances get HTTP/2 status headers on their stream, and every other subclass
 * gets the HTTP/1.1 helpers on the channel.
 */
package com.norvanix.server.hls2;

import io.netty.channel.ChannelHandlerContext;

public abstract class RequestHandlerBase {
    private ChannelHandlerContext context;

    public RequestHandlerBase(ChannelHandlerContext context) {
        this.context = context;
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    /**
     * Send server error based on request type
     */
    public void sendServerError() {
        // The cast is needed because the HTTP/2 senders need the stream id.
        if (this instanceof Http2StreamRequest) {
            HlsResponses.sendInternalError((Http2StreamRequest)this);
        } else {
            Http1HlsHandler.generalError(context);
        }
    }

    /**
     * Send resource not found error based on request type
     */
    public void sendNotFound() {
        if (this instanceof Http2StreamRequest) {
            HlsResponses.sendNotFound((Http2StreamRequest)this);
        } else {
            Http1HlsHandler.resourceNotFound(context);
        }
    }
}
