package com.norvanix.server.ws.client;

/**
 * The states of a {@link WsConnection}, in the order they come.
 */
public enum WsConnectionState {
    CONNECTING, CONNECTED, FAILED, DISCONNECTED
}
