package com.norvanix.media.test.mock;

import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * The session of a mock client, whose stream is set after it is made: the stream of media that no
 * client publishes, e.g. the offline mix recorded.
 */
public class MockMediaSession extends MediaSession {

    private Stream stream;

    public MockMediaSession(MockMediaClient client) {
        super(new Stream(), new StreamingMediaClient(client, true, true), null, null, false);
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public String getId() {
        return stream.getMediaSessionId();
    }
}
