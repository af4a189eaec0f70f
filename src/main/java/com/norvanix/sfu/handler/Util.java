/*
 * Creates the media client for a new connection and registers it with WCSClients. The registry key
 * is the client id together with the auth token.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;

public class Util {

    /**
     * Creates the client of a new connection and registers it under the connection's id and the
     * auth token.
     */
    public static WCSClient createNewWCSClient(IClient client, Connection connection, String authToken) {
        // The config carries the connection, the token, the client's id and its internal URL.
        ClientConfig clientConfig = new ClientConfig(connection, authToken, client.getClientId(), client.getInternalUrl());
        try {
            MediaWCSClient wcsClient = new MediaWCSClient(clientConfig, new MediaConfig(clientConfig), client, client.getInternalUrl());
            // Registered before it is returned, so it can be looked up by the same id and token.
            WCSClients.getInstance().addOrReplace(client.getClientId(), authToken, wcsClient);
            return wcsClient;
        } catch (WCSClientInitializationException e) {
            // Initialization failure is rethrown unchecked, with the original exception as cause.
            throw new IllegalStateException(e);
        }
    }
}
