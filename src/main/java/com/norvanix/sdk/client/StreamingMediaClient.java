package com.norvanix.sdk.client;

import com.norvanix.media.session.MediaSession;

/**
 * The media client of a streaming session: it wraps the client it streams for, says whether it
 * streams audio and video, and holds the session once it is created.
 */
public class StreamingMediaClient implements MediaClient {

    private final MediaClient client;
    private final boolean audio;
    private final boolean video;
    private volatile MediaSession mediaSession;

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

    @Override
    public String toString() {
        return client + (mediaSession == null ? "" : "/" + mediaSession.getId());
    }
}
