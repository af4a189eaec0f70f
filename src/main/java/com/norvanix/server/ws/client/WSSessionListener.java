/*
 * Receives a WSSession's state changes and its incoming messages.
 */
package com.norvanix.server.ws.client;

public interface WSSessionListener<T> {

    void onStateChange(WSSession session, WSSessionState state);

    void onMessage(T message);
}
