/*
 * Holds one client configuration for WebSocket sessions whose text frames carry WSMessage objects
 * as JSON, and opens sessions with it. The converter maps frames to and from WSMessage through
 * JsonMapper and answers a ping with a pong carrying the ping's data. Every session made by
 * createSession shares this configuration's socket channel factory and its two thread pools.
 */
package com.norvanix.server.remote.client.ws;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.server.ws.client.WSSession;
import com.norvanix.server.ws.client.WsClientConfig;
import com.norvanix.server.ws.client.WsMessageConverter;
import com.norvanix.server.ws.json.JsonMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Opens client sessions of the server's JSON messages, all on one pair of thread pools.
 */
public class WSClientFactory {

    private static final WSClientFactory instance = new WSClientFactory();

    /**
     * Built once with the single instance, so its boss and worker pools live as long as the
     * factory.
     */
    private final WsClientConfig config = new WsClientConfig(
            new NioClientSocketChannelFactory(ThreadPools.create("WS-CLIENT-BOSS"), ThreadPools.create("WS-CLIENT")),
            5000, 15000, null, new WsMessageConverter<WSMessage>() {
        @Override
        public WSMessage convertTo(TextWebSocketFrame frame) {
            try {
                return JsonMapper.getInstance().fromJson(frame.getText(), WSMessage.class);
            } catch (IOException e) {
                // The converter methods cannot throw checked exceptions, so a JSON failure reaches
                // the converter's caller as UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public TextWebSocketFrame convertFrom(WSMessage message) {
            try {
                return new TextWebSocketFrame(JsonMapper.getInstance().toJson(message));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public WSMessage createPong(WSMessage ping) {
            WSMessage pong = new WSMessage();
            pong.setMessage("pong");
            // The pong carries the ping's own data list, so the peer sees the same arguments it
            // sent.
            pong.setData(ping.getData());
            return pong;
        }
    }, true, 10000, false, false, 0);

    public static WSClientFactory getInstance() {
        return instance;
    }

    /**
     * A session to the uri, already connecting.
     */
    public WSSession createSession(URI uri) {
        WSSession session = new WSSession(config, uri);
        // connect is called before returning, so the caller gets a session that is already
        // connecting.
        session.connect();
        return session;
    }
}
