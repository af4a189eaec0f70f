package com.norvanix.media.transponder;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.remote.stream.MediaWriter;

/**
 * Republishes a media session's stream to an RTMP url (see {@link TransponderManager}).
 */
public class Transponder {

    private volatile MediaSession mediaSession;
    MediaWriter writer;

    Transponder(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }
}
