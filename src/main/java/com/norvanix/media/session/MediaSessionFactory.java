package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.UUID;

public class MediaSessionFactory {

    /**
     * Creates the session of a stream and registers it; a null id gets a new one.
     */
    public static MediaSession createSession(String name, StreamingMediaClient client, String mediaProvider, boolean sipCall,
                                             boolean record, String owner, CodecFactory codecFactory, String id) {
        Stream stream = new Stream();
        stream.setName(name);
        stream.setMediaSessionId(id);
        stream.setMediaProvider(mediaProvider);
        return createSession(stream, client, sipCall, owner, codecFactory);
    }

    /**
     * Creates and registers the session of a client's stream, which becomes the session's stream;
     * a stream without a media session id gets a new one.
     */
    public static MediaSession createSession(Stream stream, StreamingMediaClient client, boolean sipCall, String owner,
                                             CodecFactory codecFactory) {
        if (stream.getMediaSessionId() == null) {
            stream.setMediaSessionId(UUID.randomUUID().toString());
        }
        MediaSession session = new MediaSession(stream, client, codecFactory, owner, sipCall);
        MediaSessionRegistry.getInstance().add(session);
        return session;
    }
}
