/*
 * Opens a WebSocket session and drives a minimal client handshake, passing events to a
 * MockWSListener. When the session reports CONNECTED, it sends a "connection" message naming an
 * app key and the WebRTC media provider, retrying briefly. A later "getVersion" message from the
 * server is taken as the sign that the connection is established and ready. Remote SDP and stream
 * status messages are forwarded, as are FAILED and DISCONNECTED states; send, disconnect and close
 * wrap the session.
 */
package com.norvanix.mock.ws;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.remote.client.ws.WSClientFactory;
import com.norvanix.server.remote.client.ws.WSMessage;
import com.norvanix.server.ws.client.WSSession;
import com.norvanix.server.ws.client.WSSessionListener;
import com.norvanix.server.ws.client.WSSessionState;
import com.norvanix.server.ws.json.JsonMapper;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.channel.ChannelFuture;

/**
 * Mock WS connection
 */
public class MockWSConnection {
    private final MockWSListener handler;
    private final WSSession session;

    public MockWSConnection(String url, MockWSListener handler) throws URISyntaxException {
        this.handler = handler;
        session = WSClientFactory.getInstance().createSession(new URI(url));
        session.setListener(new WSSessionListener<WSMessage>() {
            @Override
            public void onStateChange(WSSession session, WSSessionState state) {
                // States other than these three are ignored.
                switch (state) {
                    case CONNECTED:
                        Connection c = new Connection();
                        c.setAppKey("defaultApp");
                        c.setMediaProviders(Lists.newArrayList("WebRTC"));
                        WSMessage message = new WSMessage();
                        message.setMessage("connection");
                        message.setData(Lists.newArrayList(c));
                        // Up to 11 sends in all: the first plus 10 retries 10 ms apart, about 100
                        // ms of waiting.
                        int attempts = 10;
                        boolean res = session.trySend(message);
                        for (int i = 0; !res && i < attempts; i++) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // An interrupt stops retrying; if the last send failed, the
                                // exception below is thrown.
                                break;
                            }
                            res = session.trySend(message);
                        }
                        if (!res) {
                            // Thrown inside the session's state callback; this path does not call
                            // the handler.
                            throw new RuntimeException("Failed to send connect message");
                        }
                        break;
                    case FAILED:
                        handler.onFailed();
                        break;
                    case DISCONNECTED:
                        handler.onDisconnected();
                        break;
                }
            }

            @Override
            public void onMessage(WSMessage message) {
                // Other message names are ignored.
                switch (message.getMessage()) {
                    case "getVersion":
                        // Both callbacks fire, onConnected first.
                        handler.onConnected(MockWSConnection.this);
                        handler.onReady();
                        break;
                    case "setRemoteSDP":
                        handler.onRemoteSdp(message.getData());
                        break;
                    case "notifyStreamStatusEvent":
                        // The first argument of the payload is converted from a map into a Stream.
                        CallArguments ca = new CallArguments(message.getData());
                        Stream stream = JsonMapper.getInstance().convert(ca.getArgumentAsMap(0), Stream.class);
                        handler.onStreamStatus(stream);
                        break;
                }
            }
        });

    }

    public void close() throws Exception {
        session.close();
    }

    /**
     * Send data with messageId to server
     *
     * @param messageId message name
     * @param data message payload
     * @return future of the write
     */
    public ChannelFuture send(String messageId, Object data) {
        WSMessage message = new WSMessage();
        message.setMessage(messageId);
        // The payload is wrapped in a one-element list, the same shape as the connection message.
        message.setData(Lists.newArrayList(data));
        // Returns at once with the write's future; callers wait on it if they need completion.
        return session.send(message);
    }

    /**
     * Disconnect ws connection
     */
    public void disconnect() {
        session.disconnect();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MockWSConnection{");
        sb.append("session=").append(session);
        sb.append('}');
        return sb.toString();
    }
}
