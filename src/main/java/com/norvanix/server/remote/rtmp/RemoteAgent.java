package com.norvanix.server.remote.rtmp;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.AgentRegistry;
import com.norvanix.server.remote.AgentStream;
import com.norvanix.server.remote.RemoteAgentListener;
import com.norvanix.server.remote.RemoteAgentState;
import com.norvanix.server.remote.pool.RemoteAgentHolder;
import com.norvanix.server.remote.stream.MediaReader;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An agent that publishes its filter's uri as the local stream localStreamName once played: an
 * rtmp:// (or other FFmpeg) url as it comes, vod-live://file a file of the media dir, looping.
 * Shut down, or at the source's end, its local stream is unpublished and it leaves its registry.
 */
public class RemoteAgent implements AgentStream, RemoteAgentHolder {

    public static final String VOD = "vod-live://";
    private static final Logger log = LoggerFactory.getLogger(RemoteAgent.class);

    private final AgentFilter filter;
    private final RemoteAgentListener listener;
    protected MediaSession session;
    private MediaReader reader;
    private boolean stopped;

    public RemoteAgent(AgentFilter filter, RemoteAgentListener listener) {
        this.filter = filter;
        this.listener = listener;
    }

    public AgentFilter getFilter() {
        return filter;
    }

    public boolean matchesByUri(String uri) {
        return filter.getUri().equals(uri);
    }

    @Override
    public RemoteAgentState getAgentState() {
        MediaSession local = session;
        return local == null || local.getStream().getStatus() != StreamStatus.PUBLISHING ? RemoteAgentState.NEW
                : filter.getUri().startsWith("rtmp") ? RemoteAgentState.PROCESSED_REMOTE : RemoteAgentState.PROCESSED_LOCAL;
    }

    @Override
    public synchronized void play() {
        if (session == null && !stopped) {
            session = MediaSessionFactory.createPublisher(filter.getLocalStreamName(), UUID.randomUUID().toString());
            log.info("Agent {} publishes {}", filter.getUri(), filter.getLocalStreamName());
            try {
                start();
            } catch (RuntimeException e) {
                shutdown();
                throw e;
            }
        }
    }

    /**
     * Starts the source of the local session; an agent whose start fails is shut down.
     */
    protected void start() {
        String uri = filter.getUri();
        boolean vod = uri.startsWith(VOD);
        reader = new MediaReader(vod ? Config.getFullPath(uri.substring(VOD.length()), Settings.MEDIA_DIR.getValue()) : uri, session,
                vod, this::shutdown);
    }

    /**
     * Stops the source of the local session.
     */
    protected void stop() {
        reader.stop();
    }

    protected AgentRegistry<?> registry() {
        return RemoteAgentRegistry.getInstance();
    }

    public void shutdown() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        registry().remove(this);
        if (session != null) {
            stop();
            WCS4Handler.unpublish(session);
        }
        log.info("Agent {} of {} shut down", filter.getUri(), filter.getLocalStreamName());
        listener.onShutdown();
    }
}
