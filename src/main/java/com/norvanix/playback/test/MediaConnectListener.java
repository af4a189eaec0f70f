/*
 * Sends one "connectMediaTransport" request carrying an auth token as soon as its websocket
 * connection reports CONNECTED, and ignores other states and all incoming messages. The token
 * comes from StreamPlayListener, which creates this listener for the second connection it opens.
 */
package com.norvanix.playback.test;

import com.norvanix.server.remote.transport.message.WsMessage;
import com.norvanix.server.ws.client.WsConnection;
import com.norvanix.server.ws.client.WsConnectionListener;
import com.norvanix.server.ws.client.WsConnectionState;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

public class MediaConnectListener implements WsConnectionListener<WsMessage> {
    private final WsConnection session;
    private final String authToken;

    public MediaConnectListener(WsConnection session, String authToken) {
        this.session = session;
        this.authToken = authToken;
    }

    @Override
    public void onStateChange(WsConnection session, WsConnectionState state) {
        // The session parameter shadows the field, so the request goes to the connection passed in
        // by the callback.
        switch (state) {
            case CONNECTED:
                Map m = new HashMap<>();
                m.put("authToken", authToken);
                WsMessage ws = new WsMessage();
                ws.setMessage("connectMediaTransport");
                // The data is a list holding one map whose single key is authToken.
                ws.setData(Lists.newArrayList(m));
                session.send(ws);
                System.out.println("Connected play stream "+ ws.getData());
                break;
        }
    }

    @Override
    public void onMessage(WsMessage message) {
        //not used for play
    }
}
