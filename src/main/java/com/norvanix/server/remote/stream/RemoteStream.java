package com.norvanix.server.remote.stream;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.client.ws.WSClientFactory;
import com.norvanix.server.remote.client.ws.WSMessage;
import com.norvanix.server.ws.client.WSSession;
import com.norvanix.server.ws.client.WSSessionListener;
import com.norvanix.server.ws.client.WSSessionState;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream between this server and a remote server's default application, over one WebSocket
 * connection with the "Flash" media provider. A pull plays the remote stream and publishes it here
 * under the local name, its media read from the remote's RTMP (the player's callback stream); a
 * push publishes the source session's stream on the remote under the remote name and sends its
 * media there over RTMP. It stops when either side ends.
 */
public class RemoteStream implements WSSessionListener<WSMessage> {

    private static final Logger log = LoggerFactory.getLogger(RemoteStream.class);

    private final URI uri;
    private final String localStreamName;
    private final String remoteStreamName;
    private final MediaSession source;
    private final String mediaSessionId = UUID.randomUUID().toString();
    private volatile WSSession session;
    private volatile String clientId;
    private volatile StreamStatus status;
    private MediaReader reader;
    private MediaWriter writer;
    private boolean stopped;

    /**
     * A push of the source session, or a pull when the source is null.
     */
    public RemoteStream(String uri, String localStreamName, String remoteStreamName, MediaSession source) {
        this.uri = URI.create(uri);
        this.localStreamName = localStreamName;
        this.remoteStreamName = remoteStreamName;
        this.source = source;
    }

    public void start() {
        session = WSClientFactory.getInstance().createSession(uri);
        session.setListener(this);
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    public String getRemoteStreamName() {
        return remoteStreamName;
    }

    public boolean isPush() {
        return source != null;
    }

    /**
     * The id of the remote stream's media session.
     */
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    /**
     * This connection's client id on the remote, once connected.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * The last status of the remote stream, null until the first.
     */
    public StreamStatus getStatus() {
        return status;
    }

    @Override
    public void onStateChange(WSSession session, WSSessionState state) {
        if (state == WSSessionState.CONNECTED) {
            send("connection", Map.of("appKey", WCS4Handler.APP_KEY, "mediaProviders", List.of("Flash")));
        } else if (state != WSSessionState.CONNECTING) {
            stop();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void onMessage(WSMessage message) {
        Object first = message.getData().isEmpty() ? null : message.getData().get(0);
        Map<String, Object> data = first instanceof Map ? (Map<String, Object>) first : Map.of();
        switch (message.getMessage()) {
            case "getUserData":
                clientId = (String) data.get("sessionId");
                break;
            case "getVersion":
                send(isPush() ? "publishStream" : "playStream", Map.of("name", remoteStreamName, "mediaSessionId", mediaSessionId,
                        "mediaProvider", "Flash", "hasAudio", true, "hasVideo", true));
                break;
            case "notifyStreamStatusEvent":
                if (mediaSessionId.equals(data.get("mediaSessionId"))) {
                    status(StreamStatus.valueOf((String) data.get("status")));
                }
                break;
            default:
                break;
        }
    }

    private void status(StreamStatus status) {
        this.status = status;
        log.info("{}: {}", this, status);
        if (stopped) {
            return;
        }
        if (status == StreamStatus.PENDING && isPush()) {
            writer = new MediaWriter(source, rtmpUrl(remoteStreamName), this::stop);
        } else if (status == StreamStatus.PLAYING) {
            // The remote streams a player's media under its callback name: the media session id and the client's login.
            reader = new MediaReader(rtmpUrl(mediaSessionId + "-" + clientId), MediaSessionFactory.createPublisher(localStreamName,
                    mediaSessionId), false, this::stop);
        } else if (status != StreamStatus.PUBLISHING) {
            stop();
        }
    }

    private String rtmpUrl(String name) {
        return "rtmp://" + uri.getHost() + ":" + Settings.RTMP_PORT.getValue() + "/live/" + name;
    }

    private void send(String method, Object data) {
        if (stopped) {
            session.disconnect();
            return;
        }
        WSMessage message = new WSMessage();
        message.setMessage(method);
        message.setData(List.of(data));
        session.send(message);
    }

    /**
     * Ends the stream: its media, the connection and its place in {@link RemoteStreamManager}.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        RemoteStreamManager.getInstance().remove(this);
        if (reader != null) {
            reader.stop();
        }
        if (writer != null) {
            writer.stop();
        }
        if (session != null) {
            session.disconnect();
        }
        log.info("Stopped {}", this);
    }

    @Override
    public String toString() {
        return (isPush() ? "push " + source.getName() + " to " : "pull " + localStreamName + " from ") + uri + "/" + remoteStreamName;
    }
}
