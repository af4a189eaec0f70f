package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.MediaProviderUtils;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.hls.HlsFrameFeed;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.webrtc.WebRtcSession;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.RemoteAgentLauncher;
import com.norvanix.server.rtmp.metadata.StreamMetadata;
import com.norvanix.server.rtmp.rtmp.server.RtmpServerRegistry;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sfu.handler.Util;
import com.norvanix.sip.sdp.exception.SdpException;
import com.norvanix.util.TransferObjectConverter;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default application ("defaultApp"): its clients publish and play streams by name. A client
 * learns of its streams' status by "notifyStreamStatusEvent": PENDING, PUBLISHING or PLAYING, then
 * UNPUBLISHED (publisher), STOPPED (player) or FAILED. A stream's media goes by its media provider,
 * see {@link #startTransport}.
 */
public class WCS4Handler implements Invoker {

    public static final String APP_KEY = "defaultApp";

    private static final Logger log = LoggerFactory.getLogger(WCS4Handler.class);

    @Override
    public Invoker getParent() {
        return this;
    }

    /**
     * Registers the client and sends it getUserData (with its authToken), then getVersion.
     */
    public boolean connection(IClient client, Connection connection) {
        String authToken = client.getClientId();
        WCSClient wcsClient = Util.createNewWCSClient(client, connection, authToken);
        connection.setAuthToken(authToken);
        connection.setSessionId(client.getClientId());
        connection.setStatus(ConnectionStatus.ESTABLISHED.toString());
        client.call("getUserData", TransferObjectConverter.convert(connection));
        client.call("getVersion", Config.getInstance().getVersion());
        log.info("Connected " + wcsClient.getClientConfig());
        return true;
    }

    public void publishStream(IClient client, Stream stream) {
        MediaWCSClient wcsClient = wcsClient(client);
        stream.setPublished(true);
        stream.setSessionId(client.getClientId());
        if (MediaSessionRegistry.getInstance().getByStreamName(stream.getName()) != null) {
            fail(wcsClient, stream, "Stream " + stream.getName() + " is already published");
            return;
        }
        stream.setStatus(StreamStatus.PENDING);
        MediaSession session = createSession(wcsClient, stream);
        if (startTransport(stream, session)) {
            wcsClient.addPublishStream(stream);
            wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        }
    }

    public void playStream(IClient client, Stream stream) {
        MediaWCSClient wcsClient = wcsClient(client);
        stream.setPublished(false);
        stream.setSessionId(client.getClientId());
        MediaSession publisher = publisherOf(stream.getName());
        if (publisher == null && stream.getName().contains("://")) {
            publisher = RemoteAgentLauncher.pull(stream.getName());
        }
        if (publisher == null) {
            fail(wcsClient, stream, "Stream " + stream.getName() + " not found");
            return;
        }
        MediaSession session = createSession(wcsClient, stream);
        if (startTransport(stream, session)) {
            wcsClient.addSubscribeStream(stream, session);
            session.play(publisher, () -> stop(wcsClient, stream));
            wcsClient.requestFIR(stream, session);
            stream.setStatus(StreamStatus.PLAYING);
            wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        }
    }

    public void unPublishStream(IClient client, Stream stream) {
        MediaSession session = MediaSessionRegistry.getInstance().getById(stream.getMediaSessionId());
        if (session != null && client.getClientId().equals(session.getOwner())) {
            unpublish(session);
        }
    }

    public void stopStream(IClient client, Stream stream) {
        MediaWCSClient wcsClient = wcsClient(client);
        Stream playing = wcsClient.getSubscribeStreamById(stream.getMediaSessionId());
        if (playing != null) {
            stop(wcsClient, playing);
        }
    }

    /**
     * Feeds the frames of the client's session that plays the stream into the HLS writer; false
     * when the session is gone.
     */
    public boolean setHLSOutputWriter(IClient client, Stream stream, IFFHLSOutputWriter writer) {
        MediaSession session = MediaSessionRegistry.getInstance().getById(stream.getMediaSessionId());
        if (session != null) {
            session.addListener(new HlsFrameFeed(writer));
        }
        return session != null;
    }

    /**
     * Whether a stream of this name is being published.
     */
    public boolean availableStream(IClient client, Stream stream) {
        return publisherOf(stream.getName()) != null;
    }

    /**
     * The client's answer to the server's ping.
     */
    public void pong(IClient client, CallArguments arguments) {
        WSClients.getInstance().handlePong(((WSClient) client).getChannel());
    }

    /**
     * Ends the client's streams and releases it.
     */
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
        WCSClient wcsClient = WCSClients.getInstance().remove(client.getClientId());
        log.info("Disconnect " + client + ": " + reason);
        if (wcsClient instanceof MediaWCSClient) {
            ((MediaWCSClient) wcsClient).close();
            wcsClient.release();
        }
        return CompletableFuture.completedFuture(wcsClient != null);
    }

    /**
     * The session that publishes the stream of this name, or null.
     */
    public static MediaSession publisherOf(String name) {
        MediaSession session = MediaSessionRegistry.getInstance().getByStreamName(name);
        return session != null && session.getStream().getStatus() == StreamStatus.PUBLISHING ? session : null;
    }

    /**
     * Tells the session's owner, when it is a client, of its stream's status.
     */
    public static void notifyOwner(MediaSession session) {
        WCSClient owner = WCSClients.getInstance().findByClientId(session.getOwner());
        if (owner instanceof MediaWCSClient) {
            ((MediaWCSClient) owner).getCallbackHandler().notifyStreamStatusEvent(session.getStream());
        }
    }

    /**
     * Ends a registered publisher's stream: its players stop, and its owner gets UNPUBLISHED.
     */
    public static void unpublish(MediaSession session) {
        if (MediaSessionRegistry.getInstance().getById(session.getId()) != session) {
            return;
        }
        Stream stream = session.getStream();
        stream.setStatus(StreamStatus.UNPUBLISHED);
        WCSClient owner = WCSClients.getInstance().findByClientId(session.getOwner());
        if (owner instanceof MediaWCSClient) {
            ((MediaWCSClient) owner).terminatePublishStreamAndSession(stream);
            notifyOwner(session);
        } else {
            RtmpServerRegistry.getInstance().removeStream(stream.getName());
            session.stop();
        }
    }

    /**
     * Starts the stream's media transport by its media provider; false (and the stream FAILED)
     * when the provider has none. "Flash" media goes over the RTMP server: the publisher publishes
     * the stream's name, a player plays its callback stream name. "WebRTC" media goes over a
     * {@link WebRtcSession}, whose answer to the stream's SDP goes to the client with setRemoteSDP
     * (media session id, SDP); a publisher is PUBLISHING once it connects. MSE and HLS join here.
     */
    private static boolean startTransport(Stream stream, MediaSession session) {
        MediaWCSClient client = (MediaWCSClient) WCSClients.getInstance().findByClientId(session.getOwner());
        String info = "Media provider " + stream.getMediaProvider() + " is not supported";
        if (MediaProviderUtils.requiresRtmpStream(stream.getMediaProvider())) {
            if (stream.isPublished()) {
                RtmpServerRegistry.getInstance().addStream(stream.getName(), new StreamMetadata()).constructMetadata(session);
            }
            return true;
        } else if (MediaProviderUtils.isBrowserType(stream.getMediaProvider())) {
            boolean publish = stream.isPublished();
            try {
                WebRtcSession webRtc = new WebRtcSession(session, () -> {
                    if (publish) {
                        stream.setStatus(StreamStatus.PUBLISHING);
                        notifyOwner(session);
                    }
                }, () -> {
                    if (publish) {
                        unpublish(session);
                    } else {
                        stop(client, stream);
                    }
                });
                client.getClient().call("setRemoteSDP", stream.getMediaSessionId(), webRtc.answer(stream.getSdp()));
                return true;
            } catch (IOException | SdpException | RuntimeException e) {
                log.warn("WebRTC media of stream " + stream.getName() + " failed", e);
                info = "WebRTC media failed: " + e.getMessage();
            }
        }
        if (MSEPlayer.PROVIDER.equals(stream.getMediaProvider()) && !stream.isPublished()) {
            return MSEPlayer.start(session);
        }
        if ("HLS".equals(stream.getMediaProvider())) {
            return true; // its frames go by setHLSOutputWriter
        }
        session.stop();
        fail(client, stream, info);
        return false;
    }

    private static MediaSession createSession(MediaWCSClient wcsClient, Stream stream) {
        String provider = stream.getMediaProvider();
        return MediaSessionFactory.createSession(stream, new StreamingMediaClient(wcsClient, stream.isHasAudio(), stream.isHasVideo()),
                false, wcsClient.getClient().getClientId(),
                CodecFactory.create(stream.getName(), MediaProviderUtils.isBrowserType(provider), StreamMode.STREAMING));
    }

    private static void stop(MediaWCSClient wcsClient, Stream stream) {
        stream.setStatus(StreamStatus.STOPPED);
        wcsClient.terminateSubscribeSession(stream);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    private static void fail(MediaWCSClient wcsClient, Stream stream, String info) {
        log.info("Stream " + stream.getName() + " failed: " + info);
        stream.setStatus(StreamStatus.FAILED);
        stream.setInfo(info);
        wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
    }

    private static MediaWCSClient wcsClient(IClient client) {
        return (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
    }
}
