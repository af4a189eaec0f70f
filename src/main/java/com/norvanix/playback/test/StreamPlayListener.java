/*
 * Drives the signalling side of a play session over a websocket: on connect it announces an
 * application and the MSE media provider, then reacts to server messages by name. getUserData
 * supplies the auth token, getVersion triggers a playStream request with a fixed SDP, and
 * notifyStreamStatusEvent either ends the session or, once the stream is PLAYING, opens a second
 * connection to playUrl handled by MediaConnectListener. The token must arrive before the status
 * event, or the second connection sends a null token.
 */
package com.norvanix.playback.test;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.transport.message.WsMessage;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsConnection;
import com.norvanix.server.ws.client.WsConnectionListener;
import com.norvanix.server.ws.client.WsConnectionState;
import com.norvanix.server.ws.util.ReflectUtil;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

public class StreamPlayListener implements WsConnectionListener<WsMessage>{
    private final WsConnection session;
    private final WsClient client;
    private final String streamName;
    private final String playUrl;
    /**
     * Not final: set by the getUserData message and read when the media connection is opened.
     */
    private String authToken;

    public StreamPlayListener(WsConnection session, WsClient client, String streamName, String playUrl) {
        this.session = session;
        this.client = client;

        this.streamName = streamName;
        this.playUrl = playUrl;
    }

    @Override
    public void onStateChange(WsConnection session, WsConnectionState state) {
        // The session parameter shadows the field, so this goes to the connection that reported
        // the state; states other than CONNECTED are ignored.
        switch (state) {
            case CONNECTED:
                Connection conn = new Connection();
                conn.setAppKey("defaultApp");
                conn.setMediaProviders(Lists.newArrayList("MSE"));
                WsMessage wsm = new WsMessage();
                wsm.setMessage("connection");
                wsm.setData(Lists.newArrayList(conn));
                session.send(wsm);
                break;
        }
    }

    @Override
    public void onMessage(WsMessage message) {
        System.out.println(message.getMessage());
        if ("getUserData".equals(message.getMessage())) {
            CallArguments callArguments = new CallArguments(message.getData());
            Map userData = callArguments.getArgumentAsMap(0);
            // Throws NullPointerException if the user data has no authToken entry.
            authToken = userData.get("authToken").toString();
        } else if ("setRemoteSDP".equals(message.getMessage())) {
            // nothing to answer when playing
        } else if ("getVersion".equals(message.getMessage())) {
            // Builds a play request for streamName with a fresh media session id each time, marked
            // PENDING with audio and video.
            Stream playStream = new Stream();
            playStream.setMediaProvider("MSE");
            playStream.setMediaType("play");
            playStream.setMediaSessionId(UUID.randomUUID().toString());
            playStream.setHasAudio(true);
            playStream.setHasVideo(true);
            playStream.setName(streamName);
            playStream.setStatus(StreamStatus.PENDING);
            // Fixed SDP with one video section and one audio section offering several payload
            // types, both marked recvonly.
            playStream.setSdp("v=0\r\n" +
                    "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "a=sdplang:en\r\n" +
                    "m=video 0 RTP/AVP 112\r\n" +
                    "a=rtpmap:112 H264/90000\r\n" +
                    "a=fmtp:112 packetization-mode=1; profile-level-id=42001f\r\n" +
                    "a=recvonly\r\n" +
                    "m=audio 0 RTP/AVP 108 96 97 98 99 100 102 103 104\r\n" +
                    "a=rtpmap:108 mpeg4-generic/48000/1\r\n" +
                    "a=rtpmap:96 mpeg4-generic/8000/1\r\n" +
                    "a=rtpmap:97 mpeg4-generic/11025/1\r\n" +
                    "a=rtpmap:98 mpeg4-generic/12000/1\r\n" +
                    "a=rtpmap:99 mpeg4-generic/16000/1\r\n" +
                    "a=rtpmap:100 mpeg4-generic/22050/1\r\n" +
                    "a=rtpmap:104 mpeg4-generic/24000/1\r\n" +
                    "a=rtpmap:102 mpeg4-generic/32000/1\r\n" +
                    "a=rtpmap:103 mpeg4-generic/44100/1\r\n" +
                    "a=recvonly\r\n");

            WsMessage wsm = new WsMessage();
            wsm.setData(Lists.newArrayList(playStream));
            wsm.setMessage("playStream");
            session.send(wsm);
        } else if ("notifyStreamStatusEvent".equals(message.getMessage())) {
            CallArguments ca = new CallArguments(message.getData());
            Stream st = ReflectUtil.getInstance().fromMap(ca.getArgumentAsMap(0), Stream.class);
            // Any status other than PLAYING ends the signalling session, and no media connection
            // is opened.
            if (!StreamStatus.PLAYING.equals(st.getStatus())) {
                session.disconnect();
            } else {
                URI playURI = URI.create(playUrl);
                // The media connection comes from the same client as the signalling one; a failed
                // connect only prints a message and the signalling session stays open.
                WsConnection vodLiveSession = client.createConnection(playURI);
                vodLiveSession.setListener(new MediaConnectListener(vodLiveSession, authToken));
                try {
                    vodLiveSession.connect();
                } catch (Exception ex) {
                    System.out.println("Failed to connect");
                }
            }
        }
    }
}
