/*
 * Holds one online client for ClientRegistry; MessageRouter looks it up by user id to send events.
 */
package com.norvanix.sfu.clients;

import com.norvanix.server.client.IClient;

/**
 * An online SFU user's connection.
 */
public class ClientSession {

    /**
     * Final and set once, so a session never changes client.
     */
    private final IClient client;

    public ClientSession(IClient client) {
        this.client = client;
    }

    public IClient getClient() {
        return client;
    }
}
