/*
 * Builds a WsClient whose connections all share the given config.
 */
package com.norvanix.server.ws.client;

public class WsClientFactory {

    public static WsClient createClient(WsClientConfig config) {
        return new WsClient(config);
    }
}
