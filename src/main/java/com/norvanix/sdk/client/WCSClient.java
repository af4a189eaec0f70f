package com.norvanix.sdk.client;

import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import org.apache.log4j.Level;

/**
 * A client of the server that outlives a connection: a reconnect with its auth token gives it the
 * new connection.
 */
public interface WCSClient extends ClientDiagnostics {

    Connection getConnection();

    ClientConfig getClientConfig();

    /**
     * The current connection, null when there is none.
     */
    IClient getClient();

    /**
     * Takes the new connection and sends it the notifications held while there was none.
     */
    void setClientAndSendNotification(IClient client);

    /**
     * Keeps the client after its connection is gone; notifications are held until it reconnects.
     */
    void disconnectForKeepAlive(String reason);

    boolean isDisconnected();

    /**
     * Ends the client and closes its connection.
     */
    void release();

    void forceLoggerLevel(Level level);

    Softphone getSoftphone();
}
