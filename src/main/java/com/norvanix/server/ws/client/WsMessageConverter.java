package com.norvanix.server.ws.client;

import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Turns a connection's text frames into messages and back.
 */
public interface WsMessageConverter<T> {

    T convertTo(TextWebSocketFrame frame);

    TextWebSocketFrame convertFrom(T message);

    /**
     * The answer to the server's "ping" message.
     */
    T createPong(T message);
}
