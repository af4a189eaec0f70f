package com.norvanix.media.session;

import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media sessions of the server by id; every lookup name reads this one map.
 */
public class MediaSessionRegistry {

    private static final MediaSessionRegistry instance = new MediaSessionRegistry();

    private final Map<String, MediaSession> sessions = new ConcurrentHashMap<>();

    public static MediaSessionRegistry getInstance() {
        return instance;
    }

    public void add(MediaSession session) {
        sessions.put(session.getId(), session);
    }

    /**
     * Forgets the session; returns it, or null when it was not registered.
     */
    public MediaSession remove(String id) {
        return sessions.remove(id);
    }

    public MediaSession getById(String id) {
        return sessions.get(id);
    }

    public MediaSession findById(String id) {
        return getById(id);
    }

    /**
     * The session of the stream of this name, its publisher's when there is one, or null.
     */
    public MediaSession getByStreamName(String streamName) {
        MediaSession found = null;
        for (MediaSession session : sessions.values()) {
            if (session.getName().equals(streamName) && (found == null || session.getStream().isPublished())) {
                found = session;
            }
        }
        return found;
    }

    public MediaSession findByName(String streamName) {
        return getByStreamName(streamName);
    }

    public MediaSession getMediaSession(String streamName) {
        return getByStreamName(streamName);
    }

    public MediaSession getSession(String streamName) {
        return getByStreamName(streamName);
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * The streams of all sessions.
     */
    public List<Stream> getStreams() {
        List<Stream> streams = new ArrayList<>();
        for (MediaSession session : sessions.values()) {
            streams.add(session.getStream());
        }
        return streams;
    }

    /**
     * Forgets every session.
     */
    public void clearAll() {
        sessions.clear();
    }
}
