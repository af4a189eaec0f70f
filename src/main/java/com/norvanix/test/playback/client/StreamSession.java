/*
 * Stands in for a subscriber. connect builds a SubscriberMediaSession for the name with a random
 * media session id and adds it to the server's registry, and disconnect stops that session.
 */
package com.norvanix.test.playback.client;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.SubscriberMediaSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.UUID;

/**
 * A subscriber's session of its own name in the server's registry, as a client's subscription
 * makes it, without a connection.
 */
public class StreamSession {
    private final String name;
    private MediaSession session;

    public StreamSession(String name) {
        this.name = name;
    }

    public void connect(int timeoutMs) throws InterruptedException {
        Stream stream = new Stream();
        stream.setName(name);
        // A fresh UUID on each connect keeps sessions of the same name apart by id.
        stream.setMediaSessionId(UUID.randomUUID().toString());
        session = new SubscriberMediaSession(stream, new StreamingMediaClient(new MockMediaClient(name), true, true),
                CodecFactory.create(name, true, StreamMode.STREAMING), name);
        MediaSessionRegistry.getInstance().add(session);
    }

    /**
     * Needs an earlier connect, which is where the session is set.
     */
    public void disconnect() {
        session.stop();
    }
}
