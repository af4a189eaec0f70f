package com.norvanix.sdk.client;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SubscriberMediaSession;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media client of a streaming session: it wraps the client it streams for, says whether it
 * streams audio and video, holds the session once it is created, and keeps the subscribers'
 * sessions attached to it.
 */
public class StreamingMediaClient implements MediaClient {

    private final MediaClient client;
    private final boolean audio;
    private final boolean video;
    private volatile MediaSession mediaSession;
    private final Set<MediaSession> subscribers = ConcurrentHashMap.newKeySet();

    public StreamingMediaClient(MediaClient client, boolean audio, boolean video) {
        this.client = client;
        this.audio = audio;
        this.video = video;
    }

    public boolean hasAudio() {
        return audio;
    }

    public boolean hasVideo() {
        return video;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return client.getMediaConfig();
    }

    public void addMediaSession(SubscriberMediaSession session) {
        subscribers.add(session);
    }

    @Override
    public void removeMediaSession(MediaSession session) {
        subscribers.remove(session);
    }

    @Override
    public int getSubscribersCount() {
        return subscribers.size();
    }

    @Override
    public String toString() {
        return client + (mediaSession == null ? "" : "/" + mediaSession.getId());
    }
}
