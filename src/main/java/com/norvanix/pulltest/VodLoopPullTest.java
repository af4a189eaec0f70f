package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.rest.server.rest_v2.RestVODController;
import com.norvanix.server.Server;
import com.norvanix.server.remote.RemoteAgentState;
import com.norvanix.server.remote.pool.RemoteAgentHolder;
import com.norvanix.server.remote.pool.RemoteAgentPool;
import com.norvanix.test.common.helpers.StreamWaiter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/*
    This test class runs a loop of 10 vod-live:// pull requests through the RestVODController.
    Each iteration:
    -	Starts a pull
    -	Waits for the local stream to appear
    -	Waits for the remote agent to reach PROCESSED_LOCAL state
    -	Terminates the pull

    After all 10 iterations, the test pauses for one second, then checks that the MediaSessionRegistry is empty.

 */
public class VodLoopPullTest {
    /**
     * Pulls and terminations both go through this one controller instance, which is shared by
     * every iteration.
     */
    private RestVODController vodController = new RestVODController();

    private final String vodUri = "vod-live://vodLoopTest.mp4";
    private final String streamNamePrefix = "testStream";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void runVodLoop() throws InterruptedException {
        // Each iteration uses its own local stream name (testStream0 to testStream9), so a wait
        // can never match a stream left over from an earlier pull.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> filter = new HashMap<>();
            filter.put("uri", vodUri);
            filter.put("localStreamName", streamNamePrefix + i);
            vodController.pull(filter);

            StreamWaiter.waitForStream(streamNamePrefix + i, 6000);

            // Wait for the agent to reach PROCESSED_LOCAL state before terminating.
            RemoteAgentHolder agent = RemoteAgentPool.getInstance().getAgents().iterator().next();
            // This polls the first agent the pool yields, which assumes the pool holds only the
            // current pull's agent.
            StreamWaiter.waitUntil(() -> agent.getAgentState().equals(RemoteAgentState.PROCESSED_LOCAL), 6000);

            // The same filter map is reused, so the terminate targets the exact uri and local
            // stream name that were pulled.
            vodController.terminate(filter);
        }

        // The last termination gets one second before the idle wait and the registry check.
        Thread.sleep(1000);

        StreamWaiter.awaitIdle(6000);
        Assert.assertEquals(MediaSessionRegistry.getInstance().getSessionCount(), 0);
        MediaSessionRegistry.getInstance().clearAll();
    }
}
