/*
 * Keeps the shared state of a server client across its connections. While disconnected is false,
 * call sends straight to the current IClient. Once disconnectForKeepAlive sets it, calls are
 * queued in heldCalls, and setClientAndSendNotification swaps in the new IClient and replays the
 * queue in order. release ends this cycle: it drops the queue, hangs up the softphone and closes
 * the connection, and the released flag makes later calls be dropped rather than queued. The
 * methods that touch the queue and flags are synchronized on this object, so a replay cannot
 * interleave with a new call.
 */
package com.norvanix.sdk.client;

import com.norvanix.media.timing.MediaTimeEvent;
import com.norvanix.rtp.rtcp.RtcpPacket;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.ws.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common part of the server's clients: the connection, the keep-alive state and the calls to
 * the client, held while a keep-alive client has no connection.
 */
public abstract class AbstractWCSClient implements WCSClient, MediaClient {

    private final Logger log;
    private final ClientConfig clientConfig;
    private final MediaConfig mediaConfig;
    private final String domain;
    private final CallbackHandler callbackHandler = new CallbackHandler();
    /**
     * Each entry is {method name, argument array}, kept in the order call received them; the list
     * is cleared on replay and on release.
     */
    private final List<Object[]> heldCalls = new ArrayList<>();
    private final Softphone softphone = new Softphone();
    private volatile IClient client;
    private volatile boolean disconnected;
    private volatile boolean released;

    protected SessionDebugListener sessionDebugListener;
    protected final Map<String, Long> deltaTimes = new ConcurrentHashMap<>();
    protected final Map<String, Boolean> videoSent = new ConcurrentHashMap<>();

    protected AbstractWCSClient(ClientConfig clientConfig, MediaConfig mediaConfig, IClient client, String domain,
                                boolean disconnected) throws WCSClientInitializationException {
        // The logger name is built from clientConfig's login at the end of the constructor, so a
        // null config must be rejected before logName runs.
        if (clientConfig == null || client == null) {
            throw new WCSClientInitializationException("A client needs its config and its connection");
        }
        this.clientConfig = clientConfig;
        this.mediaConfig = mediaConfig;
        this.client = client;
        this.domain = domain;
        this.disconnected = disconnected;
        this.log = LoggerFactory.getLogger(logName());
    }

    private String logName() {
        return "WCSClient." + clientConfig.getLogin();
    }

    @Override
    public Connection getConnection() {
        return clientConfig.getConnection();
    }

    @Override
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    @Override
    public IClient getClient() {
        return client;
    }

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    @Override
    public synchronized void setClientAndSendNotification(IClient client) {
        this.client = client;
        disconnected = false;
        released = false;
        for (Object[] call : heldCalls) {
            client.call((String) call[0], (Object[]) call[1]);
        }
        heldCalls.clear();
    }

    @Override
    public synchronized void disconnectForKeepAlive(String reason) {
        log.info("Keep client of {} after disconnect: {}", domain, reason);
        disconnected = true;
    }

    @Override
    public boolean isDisconnected() {
        return disconnected;
    }

    protected void setReleased(boolean released) {
        this.released = released;
    }

    @Override
    public synchronized void release() {
        log.info("Release client of {}", domain);
        released = true;
        // disconnected is set too, so call takes the hold branch and, with released set, discards
        // the call instead of using the closed connection.
        disconnected = true;
        heldCalls.clear();
        softphone.hangupAll("Client released");
        client.disconnect(1000, "Client released");
    }

    @Override
    public void forceLoggerLevel(Level level) {
        // Targets the log4j logger under the same per-login name that this client's slf4j log was
        // created with.
        org.apache.log4j.Logger.getLogger(logName()).setLevel(level);
    }

    @Override
    public Softphone getSoftphone() {
        return softphone;
    }

    /**
     * Calls the client, or holds the call until it reconnects.
     */
    protected synchronized void call(String method, Object... args) {
        // For example, after disconnectForKeepAlive a call to notifyStreamStatusEvent is queued
        // for replay, but after release the same call is discarded.
        if (disconnected) {
            if (!released) {
                heldCalls.add(new Object[]{method, args});
            }
            return;
        }
        client.call(method, args);
    }

    public abstract void processStreamEvent(StreamEvent streamEvent);

    public abstract void notifyControlPacket(RtcpPacket rtcpPacket);

    public abstract void notifyAudioTime(MediaTimeEvent audioTimeEvent);

    public abstract void notifyVideoTime(MediaTimeEvent videoTimeEvent);

    /**
     * The calls that the media layer makes to the client.
     */
    public class CallbackHandler {

        /**
         * The name under which a played stream is streamed to this client.
         */
        public String getCallbackStreamName(String mediaSessionId) {
            // For example, session id abc and login user1 give abc-user1.
            return mediaSessionId + "-" + clientConfig.getLogin();
        }

        /**
         * Sends the stream as it is now, as a TransferObject.
         */
        public void notifyStreamStatusEvent(Stream stream) {
            // Goes through call, so a status update made while the client is away is held and sent
            // after it reconnects.
            call("notifyStreamStatusEvent", JsonMapper.getInstance().convert(stream, TransferObject.class));
        }
    }

    /**
     * Told when the client's streams start and stop.
     */
    public interface SessionDebugListener {

        void onPublishedSessionStarted(Stream stream);

        void onSubscribedSessionStarted(Stream stream);

        void onPublishedSessionStopped(Stream stream);

        void onSubscribedSessionStopped(Stream stream);
    }
}
