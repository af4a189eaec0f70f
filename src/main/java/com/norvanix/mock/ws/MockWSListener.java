/*
 * Callbacks a MockWSConnection raises; only onFailed and onConnected must be implemented, and the
 * rest do nothing by default.
 */
package com.norvanix.mock.ws;

import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;

/**
 * Listener
 */
public interface MockWSListener {
    default void onDisconnected() {
    }

    void onFailed();

    void onConnected(MockWSConnection connection);

    default void onRemoteSdp(List<Object> data) {
    }

    default void onReady() {
    }

    default void onStreamStatus(Stream stream) {
    }
}
