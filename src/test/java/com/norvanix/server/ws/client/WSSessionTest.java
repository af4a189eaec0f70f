package com.norvanix.server.ws.client;

import com.norvanix.server.Server;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.remote.client.ws.WSClientFactory;
import com.norvanix.server.remote.client.ws.WSMessage;
import com.norvanix.server.ws.WSServer;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norvanix.server.ws.WsTestClient.map;

/**
 * The client session against the server: it connects, talks, answers the server's ping and reports a refused socket.
 */
public class WSSessionTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    private WSSession open(String uri) throws Exception {
        WSSession session = WSClientFactory.getInstance().createSession(new URI(uri));
        session.setListener(new WSSessionListener<WSMessage>() {
            @Override
            public void onStateChange(WSSession session, WSSessionState state) {
                events.add(state);
            }

            @Override
            public void onMessage(WSMessage message) {
                events.add(message);
            }
        });
        return session;
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(5, TimeUnit.SECONDS);
        return event == WSSessionState.CONNECTING ? next() : event;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sessionTalksToTheServerAndAnswersPing() throws Exception {
        WSSession session = open("ws://127.0.0.1:8080/");
        Assert.assertEquals(WSSessionState.CONNECTED, next());
        WSMessage connection = new WSMessage();
        connection.setMessage("connection");
        connection.setData(Arrays.asList(map("appKey", WSServer.SFU_APP_KEY, "custom", map("username", "", "nickname", "guest"))));
        Assert.assertTrue(session.trySend(connection));
        WSMessage userData = (WSMessage) next();
        Assert.assertEquals("getUserData", userData.getMessage());
        Assert.assertEquals("getVersion", ((WSMessage) next()).getMessage());
        String token = (String) ((Map<String, Object>) userData.getData().get(0)).get("authToken");
        WSClient client = (WSClient) WCSClients.getInstance().findByAuthToken(token).getClient();
        long end = System.currentTimeMillis() + WSClients.PING_INTERVAL_MS + 2000;
        while (client.getLastPongTime() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Assert.assertTrue(client.getLastPongTime() > 0);
        session.disconnect();
        Assert.assertEquals(WSSessionState.DISCONNECTED, next());
    }

    @Test
    public void refusedSocketFails() throws Exception {
        open("ws://127.0.0.1:1/");
        Assert.assertEquals(WSSessionState.FAILED, next());
    }
}
