package com.norvanix.server.ws.client;

/**
 * The states of a {@link WSSession}: those of {@link WsConnectionState}, by name.
 */
public enum WSSessionState {
    CONNECTING, CONNECTED, FAILED, DISCONNECTED
}
