/*
 * Connects a streamer and five subscribers, attaches each subscriber's media session to the
 * streamer's media client, then detaches them again, checking a count after every step. Sessions
 * are looked up by name in the MediaSessionRegistry singleton. The two tests follow the same steps
 * and differ only in the count they read: subscribers versus media sessions.
 */
package com.norvanix.sfu.session.test;

import com.norvanix.test.playback.client.StreamSession;
import com.norvanix.media.session.SubscriberMediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.testng.Assert;

public class SubscriberSessionTest {

    private final String streamerName = "streamer";
    private final String subscriberPrefix = "subscriber";

    @Test
    public void testSubscriberCountAfterJoinLeave() throws InterruptedException {
        StreamSession streamerSession = new StreamSession(streamerName);
        streamerSession.connect(6_000);
        // The streamer's media client is reached through its registered media session, so the
        // streamer must be connected first.
        MediaClient mediaClient = MediaSessionRegistry.getInstance().getMediaSession(streamerName).getMediaClient();

        List<StreamSession> subscriberSessions = new ArrayList<>();
        List<SubscriberMediaSession> subscriberMediaSessions = new ArrayList<>();

        for (int i = 1; i <= 5 ; i++) {
            StreamSession subscriberSession = new StreamSession(subscriberPrefix + i);
            subscriberSession.connect(6_000);
            subscriberSessions.add(subscriberSession);

            // The session registered under the subscriber's name is expected to be a
            // SubscriberMediaSession; the cast fails otherwise.
            SubscriberMediaSession subscriberMediaSession = (SubscriberMediaSession) MediaSessionRegistry.getInstance().getMediaSession(subscriberPrefix + i);
            subscriberMediaSessions.add(subscriberMediaSession);
            mediaClient.addMediaSession(subscriberMediaSession);
            // The count must rise by one per attach, reaching 5 after the last subscriber.
            Assert.assertEquals(i, mediaClient.getSubscribersCount());
        }

        Iterator<SubscriberMediaSession> iterator = subscriberMediaSessions.iterator();
        // Sessions are detached in the order they were added. The expected count starts at 4
        // because one is gone after the first removal, and it ends at 0.
        for (int i = 4; i >= 0; i--) {
            mediaClient.removeMediaSession(iterator.next());
            Assert.assertEquals(i, mediaClient.getSubscribersCount());
        }

        // Streamer and subscriber connections are closed last, after all counts are checked.
        streamerSession.disconnect();
        subscriberSessions.forEach(StreamSession::disconnect);
    }

    @Test
    public void testSessionSizeAfterJoinLeave() throws InterruptedException {
        StreamSession streamerSession = new StreamSession(streamerName);
        streamerSession.connect(6_000);
        MediaClient mediaClient = MediaSessionRegistry.getInstance().getMediaSession(streamerName).getMediaClient();

        List<StreamSession> subscriberSessions = new ArrayList<>();
        List<SubscriberMediaSession> subscriberMediaSessions = new ArrayList<>();

        for (int i = 1; i <= 5 ; i++) {
            StreamSession subscriberSession = new StreamSession(subscriberPrefix + i);
            subscriberSession.connect(6_000);
            subscriberSessions.add(subscriberSession);

            SubscriberMediaSession subscriberMediaSession = (SubscriberMediaSession) MediaSessionRegistry.getInstance().getMediaSession(subscriberPrefix + i);
            subscriberMediaSessions.add(subscriberMediaSession);
            mediaClient.addMediaSession(subscriberMediaSession);
            Assert.assertEquals(i, mediaClient.getMediaSessionsSize());
        }

        Iterator<SubscriberMediaSession> iterator = subscriberMediaSessions.iterator();
        for (int i = 4; i >= 0; i--) {
            mediaClient.removeMediaSession(iterator.next());
            Assert.assertEquals(i, mediaClient.getMediaSessionsSize());
        }

        streamerSession.disconnect();
        subscriberSessions.forEach(StreamSession::disconnect);
    }
}
