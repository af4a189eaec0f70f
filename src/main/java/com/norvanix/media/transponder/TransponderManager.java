/*
 * Keeps one transponder per media session id in a concurrent map behind a single shared instance.
 * Starting a transponder stops and replaces any transponder that is already running for the same
 * session. The writer's end callback removes its entry only while that entry is still the same
 * transponder. A late callback from a replaced writer therefore leaves its successor in place.
 */
package com.norvanix.media.transponder;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.stream.MediaWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transponders, one a media session: each sends its session's H.264 and AAC to
 * rtmpUrl/streamName until it is removed, its session stops or the url fails.
 */
public class TransponderManager {

    private static final TransponderManager instance = new TransponderManager();

    private final Map<String, Transponder> transponders = new ConcurrentHashMap<>();

    public static TransponderManager getInstance() {
        return instance;
    }

    public Transponder startTransponder(TransponderStartup startup) {
        MediaSession session = MediaSessionRegistry.getInstance().getById(startup.getMediaSessionId());
        String url = startup.getRtmpUrl();
        Transponder transponder = new Transponder(session);
        // Stops the old writer before the new transponder takes the session's slot.
        removeTransponder(session.getId());
        transponders.put(session.getId(), transponder);
        // Joins with exactly one slash: a base ending in "app" with stream "live" gives
        // "app/live", and a base ending in "app/" gives the same.
        transponder.writer = new MediaWriter(session, url + (url.endsWith("/") ? "" : "/") + startup.getStreamName(),
                () -> transponders.remove(session.getId(), transponder));
        return transponder;
    }

    /**
     * A copy of the running transponders.
     */
    public List<Transponder> getTransponders() {
        return List.copyOf(transponders.values());
    }

    /**
     * An id with no running transponder is ignored.
     */
    public void removeTransponder(String mediaSessionId) {
        Transponder transponder = transponders.remove(mediaSessionId);
        if (transponder != null) {
            transponder.writer.stop();
        }
    }
}
