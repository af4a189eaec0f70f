package com.norvanix.server.ws.client;

import java.net.URI;

/**
 * Makes WebSocket connections with one config.
 */
public class WsClient {

    private final WsClientConfig config;

    WsClient(WsClientConfig config) {
        this.config = config;
    }

    /**
     * A connection to the uri, not yet connecting.
     */
    public <T> WsConnection<T> createConnection(URI uri) {
        return new WsConnection<>(config, uri);
    }
}
