/*
 * Creates one session through MediaSessionFactory and checks that the singleton registry returns
 * that same object through six lookups by id or stream name. remove must then return the session
 * once, after which lookups and a second remove give null.
 */
package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;

import org.junit.Assert;
import org.junit.Test;

public class MediaSessionRegistryTest {

    @Test
    public void findsASessionByIdAndStreamNameUntilRemoved() {
        MediaSessionRegistry registry = MediaSessionRegistry.getInstance();
        // The test never adds the session itself, so createSession must register it.
        MediaSession session = MediaSessionFactory.createSession("registry-stream",
                new StreamingMediaClient(new MockMediaClient("registry-client"), true, true), "WebRTC", false, false,
                null, CodecFactory.create(null, true, StreamMode.STREAMING), null);

        Assert.assertSame(session, registry.getById(session.getId()));
        Assert.assertSame(session, registry.findById(session.getId()));
        Assert.assertSame(session, registry.getByStreamName("registry-stream"));
        Assert.assertSame(session, registry.findByName("registry-stream"));
        Assert.assertSame(session, registry.getMediaSession("registry-stream"));
        Assert.assertSame(session, registry.getSession("registry-stream"));

        // remove returns what it took out, and null when the id is already gone.
        Assert.assertSame(session, registry.remove(session.getId()));
        Assert.assertNull(registry.getById(session.getId()));
        Assert.assertNull(registry.getByStreamName("registry-stream"));
        Assert.assertNull(registry.remove(session.getId()));
    }
}
