/*
 * Holds a client's media settings as a reference to the ClientConfig it was built from.
 */
package com.norvanix.sdk.client;

/**
 * The media configuration of a client.
 */
public class MediaConfig {

    private final ClientConfig clientConfig;

    public MediaConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }
}
