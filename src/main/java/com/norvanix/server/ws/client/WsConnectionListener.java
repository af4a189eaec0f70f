/*
 * Receives a WsConnection's state changes and its converted incoming messages.
 */
package com.norvanix.server.ws.client;

public interface WsConnectionListener<T> {

    void onStateChange(WsConnection<T> connection, WsConnectionState state);

    void onMessage(T message);
}
