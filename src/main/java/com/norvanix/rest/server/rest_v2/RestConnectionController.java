/*
 * Lists, looks up and releases the clients known to WCSClients, treating a disconnected client as
 * absent in each case.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The connected clients, by session id (the client id): list, find and terminate.
 */
public class RestConnectionController {

    private static final String NOT_FOUND = "NOT FOUND";

    public List<Connection> findAll() {
        List<Connection> connections = new ArrayList<>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            // Disconnected clients are skipped, and an empty result is answered with 404.
            if (!client.isDisconnected()) {
                connections.add(client.getConnection());
            }
        }
        if (connections.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return connections;
    }

    public List<Connection> find(Map<String, Object> params) {
        // Wraps the single client's connection in a one-element list, the same shape findAll
        // returns.
        return List.of(client(params).getConnection());
    }

    /**
     * Releases the client, which closes its connection.
     */
    public void terminate(Map<String, Object> params) {
        client(params).release();
    }

    private static WCSClient client(Map<String, Object> params) {
        // String.valueOf means a missing "sessionId" is looked up as the text "null", and a number
        // as its decimal text, e.g. 42 as "42". A disconnected client counts as not found.
        WCSClient client = WCSClients.getInstance().findByClientId(String.valueOf(params.get("sessionId")));
        if (client == null || client.isDisconnected()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return client;
    }
}
