package com.norvanix.server.remote;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.remote.rtmp.RemoteAgent;
import com.norvanix.server.remote.rtmp.RemoteAgentRegistry;
import com.norvanix.server.remote.rtsp.RemotePlayAgent;
import com.norvanix.server.remote.rtsp.RemotePlayRegistry;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;

/**
 * Starts agents by their uri's scheme: transcoder:// and transcoder2:// a {@link TranscoderAgent},
 * rtsp:// a {@link RemotePlayAgent} (publishing under the uri), any other (rtmp://, vod-live://) a
 * pull {@link RemoteAgent}.
 */
public class RemoteAgentLauncher {

    /**
     * Plays the agent once it is ready.
     */
    public static final AgentListener PLAY = (agentStream, streamName) -> agentStream.play();

    /**
     * Registers the agent and tells the listener it is ready.
     *
     * @throws com.norvanix.rest.server.exception.ConflictException when its registry runs an agent
     *         of the uri
     */
    public static void launch(AgentFilter filter, RemoteAgentListener listener) {
        RemoteAgent agent;
        if (filter.getUri().startsWith("rtsp://")) {
            RemotePlayRegistry.getInstance().startup(filter.getUri());
            listener.onReadyToPlay((AgentStream) () -> { }, filter.getUri());
            return;
        } else if (filter.getUri().startsWith("transcoder")) {
            TranscoderAgent transcoder = new TranscoderAgent((TranscoderAgentFilter) filter, listener);
            TranscoderAgentRegistry.getInstance().add(transcoder);
            agent = transcoder;
        } else {
            agent = new RemoteAgent(filter, listener);
            RemoteAgentRegistry.getInstance().add(agent);
        }
        listener.onReadyToPlay(agent, filter.getLocalStreamName());
    }

    /**
     * The local stream named by the uri, pulled by an agent of the uri launched and played when
     * there is none.
     */
    public static synchronized MediaSession pull(String uri) {
        MediaSession session = MediaSessionRegistry.getInstance().getByStreamName(uri);
        if (session == null || !session.getStream().isPublished()) {
            launch(new AgentFilter(uri, uri, uri), PLAY);
            session = MediaSessionRegistry.getInstance().getByStreamName(uri);
        }
        return session;
    }
}
