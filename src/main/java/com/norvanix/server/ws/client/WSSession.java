package com.norvanix.server.ws.client;

import com.norvanix.server.remote.client.ws.WSMessage;

import java.net.URI;

/**
 * A client session of the server's JSON messages: a {@link WsConnection} of {@link WSMessage}s.
 */
public class WSSession extends WsConnection<WSMessage> {

    public WSSession(WsClientConfig config, URI uri) {
        super(config, uri);
    }

    public void setListener(WSSessionListener<WSMessage> listener) {
        setListener(new WsConnectionListener<WSMessage>() {
            @Override
            public void onStateChange(WsConnection<WSMessage> connection, WsConnectionState state) {
                listener.onStateChange(WSSession.this, WSSessionState.valueOf(state.name()));
            }

            @Override
            public void onMessage(WSMessage message) {
                listener.onMessage(message);
            }
        });
    }

    /**
     * Sends the message if the session is connected and its socket takes writes.
     */
    public boolean trySend(WSMessage message) {
        if (state != WsConnectionState.CONNECTED || !channel.isWritable()) {
            return false;
        }
        send(message);
        return true;
    }

    /**
     * Closes the socket of a connected session; one still connecting is left to complete and report.
     */
    public void close() {
        if (state != WsConnectionState.CONNECTING && channel != null) {
            channel.close();
        }
    }
}
