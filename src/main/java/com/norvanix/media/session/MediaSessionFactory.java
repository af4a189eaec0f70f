package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.sdk.client.StreamingMediaClient;

import java.util.UUID;

public class MediaSessionFactory {

    /**
     * Creates the session of a stream and registers it; a null id gets a new one.
     */
    public static MediaSession createSession(String name, StreamingMediaClient client, String mediaProvider, boolean sipCall,
                                             boolean record, String owner, CodecFactory codecFactory, String id) {
        MediaSession session = new MediaSession(id == null ? UUID.randomUUID().toString() : id, name, client, codecFactory, owner,
                sipCall, mediaProvider);
        MediaSessionRegistry.getInstance().add(session);
        return session;
    }
}
