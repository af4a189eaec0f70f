/*
 * A single shared instance whose register only logs the client's configuration; it keeps no record
 * of the clients it is given.
 */
package com.norvanix.server.registry.clients;

import com.norvanix.sdk.client.WCSClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a client is announced once it is registered in WCSClients.
 */
public class ClientRegistry {

    private static final Logger log = LoggerFactory.getLogger(ClientRegistry.class);
    private static final ClientRegistry instance = new ClientRegistry();

    public static ClientRegistry getInstance() {
        return instance;
    }

    public void register(WCSClient client) {
        log.info("Registered client " + client.getClientConfig());
    }
}
