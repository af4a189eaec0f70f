/*
 * Opens many play sessions against a media server to load it: runLoad calls connectAndPlay in a
 * loop, and each call builds its own websocket client with a JSON message converter and starts one
 * StreamPlayListener session. @Ignore makes JUnit skip the class; it runs only when runLoad is
 * called with arguments.
 */
package com.norvanix.playback.test;

import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.server.remote.transport.message.WsMessage;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsClientConfig;
import com.norvanix.server.ws.client.WsClientFactory;
import com.norvanix.server.ws.client.WsConnection;
import com.norvanix.server.ws.client.WsMessageConverter;

import java.net.URI;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.junit.Ignore;

@Ignore
public class WebSocketPlayLoadTest {

    public static void runLoad(String []args) throws Exception {
        String url = args.length > 0 ? args[0] : null;
        String playUrl = args.length > 1 ? args[1] : null;
        int loads = 300;
        if (url == null)
            url = "ws://localhost:8080/";

        if (playUrl == null)
            playUrl = "vod-live://mse.mp4";

        if (args.length > 2 && args[2] != null) {
            loads = Integer.parseInt(args[2]);
        }

        for (int i = 0; i < loads; i++) {
            System.out.println("Start "+i);
            connectAndPlay(url, playUrl);
            // Sessions start one after another with a 100 ms pause; the loop does not wait for any
            // session to finish.
            Thread.sleep(100);
        }
    }

    public static void connectAndPlay(String url, String playUrl) throws Exception {
        // Each call creates a fresh client and channel factory; messages travel as JSON in text
        // frames.
        WsClient client = WsClientFactory.createClient(new WsClientConfig(new NioClientSocketChannelFactory(), 5000, 15000, null, new WsMessageConverter<WsMessage>() {
            @Override
            public WsMessage convertTo(TextWebSocketFrame frame) {
                return JSONWrapper.getInstance().wrap(frame.getText(), WsMessage.class);
            }

            @Override
            public TextWebSocketFrame convertFrom(WsMessage wsMessage) {
                return new TextWebSocketFrame(JSONWrapper.getInstance().unWrap(wsMessage));
            }

            @Override
            public WsMessage createPong(WsMessage message) {
                // The pong echoes the data of the message it answers.
                WsMessage pong = new WsMessage();
                pong.setMessage("pong");
                pong.setData(message.getData());
                return pong;
            }
        }, true, 10000, false, false, 0));
        WsConnection session = client.createConnection(URI.create(url));
        // playUrl fills the listener's streamName slot and url fills its playUrl slot, so the
        // stream is requested under the play url and the media connection dials url.
        session.setListener(new StreamPlayListener(session, client, playUrl, url));
        try {
            session.connect();
        } catch (Exception ex) {
            System.out.println("Failed to connect");
        }
    }
}
