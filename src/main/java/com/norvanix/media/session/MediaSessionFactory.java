package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.test.mock.MockMediaClient;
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

    /**
     * Creates and registers the session of a stream with audio and video that no client publishes
     * (an RTMP encoder, a pull): the owner's id names its media client and is its stream's session id.
     */
    public static MediaSession createPublisher(String name, String owner) {
        Stream stream = new Stream();
        stream.setName(name);
        stream.setMediaProvider("Flash");
        stream.setPublished(true);
        stream.setHasAudio(true);
        stream.setHasVideo(true);
        stream.setSessionId(owner);
        return createSession(stream, new StreamingMediaClient(new MockMediaClient(owner), true, true), false, owner,
                CodecFactory.create(name, false, StreamMode.STREAMING));
    }
}
