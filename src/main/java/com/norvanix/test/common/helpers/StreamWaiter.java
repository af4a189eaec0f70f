package com.norvanix.test.common.helpers;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.server.client.WCSClients;

/**
 * The waits of {@link com.norvanix.test.playback.helper.StreamWaiter} and those on connections.
 */
public class StreamWaiter extends com.norvanix.test.playback.helper.StreamWaiter {

    public static boolean waitForClientGone(String clientId, int timeoutMs) throws InterruptedException {
        return waitFor(() -> WCSClients.getInstance().findByClientId(clientId) == null, timeoutMs);
    }

    /**
     * The stream of this name, or the session of this id, has media.
     */
    public static void waitForStreamReady(String nameOrId, int timeoutMs) throws InterruptedException {
        waitUntil(() -> hasMedia(MediaSessionRegistry.getInstance().getById(nameOrId))
                || hasMedia(MediaSessionRegistry.getInstance().findByName(nameOrId)), timeoutMs);
    }

    public static void awaitIdle(int timeoutMs) throws InterruptedException {
        waitUntilIdle(timeoutMs);
    }
}
