package com.norvanix.server.rtmp.metadata;

import com.norvanix.media.session.MediaSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata (onMetaData) that RTMP players get with a stream.
 */
public class StreamMetadata {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    private MediaSession mediaSession;

    /**
     * The session whose stream RTMP players of this name get.
     */
    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public void constructMetadata(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
        properties.put("name", mediaSession.getStream().getName());
        properties.put("mediaSessionId", mediaSession.getId());
    }

}
