/*
 * Pulls an RTMP stream from the in-process server ten times and terminates each pull, then checks
 * that no media sessions remain. A local stream is published and a transponder sends it to the
 * RTMP URL. Each pull uses a distinct local name and waits for the remote agent to reach
 * PROCESSED_REMOTE before it is terminated. After the publisher closes and the server goes idle,
 * the session count must be zero.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.agent.RemoteAgent;
import com.norvanix.server.remote.agent.RemoteAgentRegistry;
import com.norvanix.server.remote.RemoteAgentState;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/**
 * Tests to detect memory leak on pulling rtmp streams.
 */
public class PullRtmpStreamTest {

    private RestPullRtmpStreamController pullController = new RestPullRtmpStreamController();

    private StreamSession stream;
    private String remoteStreamName = "remoteStream";
    private String localStreamName = "localStream";
    private String rtmpUrl = "rtmp://127.0.0.1:1935/live/";
    private String agentExistsMessage = "Agent already exists";
    private String notFoundMessage = "NOT FOUND";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        //run server
        Server.main(new String[0]);
    }

    @Test
    public void pullRtmpStreamRepeatedly() throws Exception {
        stream = new StreamSession(remoteStreamName);
        stream.start(6000);
        TransponderStartup transponder = new TransponderStartup();
        // Looks up the session by name, so start must already have registered it.
        transponder.setMediaSessionId(MediaSessionRegistry.getInstance().findByName(remoteStreamName).getId());
        transponder.setRtmpUrl(rtmpUrl);
        transponder.setStreamName(remoteStreamName);
        // The transponder publishes under remoteStreamName at rtmpUrl, which is exactly the URI
        // each pull requests.
        TransponderManager.getInstance().startTransponder(transponder);
        // Set before the loop, because every iteration pulls the same URI.
        Settings.RTMP_PULL_ALLOW_TO_REUSE_URI.setValue(true);
        for (int i = 0; i < 10; i++) {
            Map pull = new HashMap();
            pull.put("uri", rtmpUrl + remoteStreamName);
            // Local names run from localStream0 to localStream9.
            pull.put("localStreamName", localStreamName + i);
            pullController.pull(pull);
            // Takes whichever agent the registry returns first.
            RemoteAgent agent = RemoteAgentRegistry.getInstance().getAgents().iterator().next();
            StreamWaiter.waitUntil(() -> agent.getAgentState().equals(RemoteAgentState.PROCESSED_REMOTE), 6000);
            // Terminates with the same map that started the pull.
            pullController.terminate(pull);
        }
        //sleep a little time after terminations
        Thread.sleep(1000);
        //stop stream
        stream.close();
        //wait for streams to stop
        StreamWaiter.waitUntilIdle(6000);

        // TestNG takes the actual value first and the expected value second.
        Assert.assertEquals(MediaSessionRegistry.getInstance().getSessionCount(), 0);
    }
}
