package com.norvanix.server.ws;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.Server;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.sfu.clients.ClientRegistry;
import com.norvanix.sfu.storage.ISFUStorage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norvanix.server.ws.WsTestClient.map;

/**
 * SFU clients over the server's WebSocket: connection, login, keep-alive and chats.
 */
public class SfuWebSocketTest {

    private static final String JDOE = "jdoe@users.example";
    private static final String ALICE = "alice@users.example";

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    private static WsTestClient connect(String username, String password) throws Exception {
        WsTestClient client = new WsTestClient();
        client.send("connection", map("appKey", WSServer.SFU_APP_KEY,
                "custom", map("username", username, "nickname", "guest", "password", password)));
        return client;
    }

    @Test
    public void userConnectsReconnectsAndIsReleasedOnClose() throws Exception {
        WsTestClient client = connect(JDOE, "1234");
        Map<String, Object> userData = client.next("getUserData");
        Assert.assertEquals("123456789", userData.get("pmi"));
        client.next("getVersion");
        String token = (String) userData.get("authToken");
        WCSClient wcsClient = WCSClients.getInstance().findByAuthToken(token);
        Assert.assertNotNull(wcsClient);

        WsTestClient again = new WsTestClient();
        again.send("connection", map("appKey", WSServer.SFU_APP_KEY, "authToken", token));
        Assert.assertEquals(token, again.next("getUserData").get("authToken"));
        Assert.assertSame(wcsClient, WCSClients.getInstance().findByAuthToken(token));

        again.next("ping");
        again.send("pong");
        long end = System.currentTimeMillis() + 5000;
        while (((WSClient) wcsClient.getClient()).getLastPongTime() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Assert.assertTrue(((WSClient) wcsClient.getClient()).getLastPongTime() > 0);

        again.close();
        again.closed.get(5, TimeUnit.SECONDS);
        while ((ClientRegistry.getInstance().get(JDOE) != null || WCSClients.getInstance().findByAuthToken(token) != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Assert.assertNull(ClientRegistry.getInstance().get(JDOE));
        Assert.assertNull(WCSClients.getInstance().findByAuthToken(token));
        client.close();
    }

    @Test
    public void wrongPasswordClosesWith1008AndEmptyUsernameIsAnonymous() throws Exception {
        Assert.assertEquals(1008, (int) connect(JDOE, "wrong").closed.get(5, TimeUnit.SECONDS));
        WsTestClient anonymous = connect("", null);
        Assert.assertNull(anonymous.next("getUserData").get("pmi"));
        anonymous.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatMessageReachesTheOtherMember() throws Exception {
        WsTestClient jdoe = connect(JDOE, "1234");
        WsTestClient alice = connect(ALICE, "5678");
        jdoe.next("getVersion");
        alice.next("getVersion");
        jdoe.send("createChat", map("name", "team", "members", Arrays.asList(JDOE, ALICE)));
        Map<String, Object> info = (Map<String, Object>) alice.next("sfuCallback").get("info");
        jdoe.send("sendMessage", map("chatId", info.get("id"), "body", "hello"));
        Map<String, Object> event = alice.next("sfuCallback");
        Map<String, Object> message = (Map<String, Object>) event.get("message");
        Assert.assertEquals("hello", message.get("body"));
        Assert.assertEquals(JDOE, message.get("from"));
        jdoe.close();
        alice.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatRightsAndSendersAreTheServersNotThePayloads() throws Exception {
        WsTestClient jdoe = connect(JDOE, "1234");
        WsTestClient alice = connect(ALICE, "5678");
        jdoe.next("getVersion");
        alice.next("getVersion");
        jdoe.send("createChat", map("name", "board", "channel", true, "channelType", "PRIVATE"));
        String channelId = (String) ((Map<String, Object>) jdoe.next("sfuCallback").get("info")).get("id");
        alice.send("addMemberToChat", map("id", channelId, "member", ALICE));
        Assert.assertEquals("OPERATION_FAILED", alice.next("sfuCallback").get("type"));

        jdoe.send("createChat", map("name", "pair", "members", Arrays.asList(JDOE, ALICE)));
        String chatId = (String) ((Map<String, Object>) alice.next("sfuCallback").get("info")).get("id");
        alice.send("removeMemberFromChat", map("id", chatId, "member", JDOE, "channel", true, "channelType", "PUBLIC"));
        Assert.assertEquals("OPERATION_FAILED", alice.next("sfuCallback").get("type"));

        alice.send("inviteContact", map("from", JDOE, "to", ALICE));
        alice.next("sfuCallback");
        Assert.assertNull(ISFUStorage.instance.getContacts(JDOE).get(ALICE));
        jdoe.close();
        alice.close();
    }
}
