/*
 * For ten rounds, publishes a stream, starts an RTSP pull of it from the in-process server on port
 * 2554, waits for the play agent to move past PLAY_SENT, and terminates the pull by URI.
 * Publishers are kept in a list and closed only after all pulls have ended. The test then waits
 * for idle and expects zero media sessions.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.rest_v2.RestRtspController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.remote.rtsp.RemotePlayAgent;
import com.norvanix.server.remote.rtsp.RemotePlayRegistry;
import com.norvanix.server.remote.rtsp.RemotePlayState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/**
 * Tests to detect memory leak on pulling rtsp streams.
 */
public class RtspStreamTest {

    private final String rtspStreamName = "rtsp_stream";
    private String rtspUrl = "rtsp://127.0.0.1:2554/rtsp_stream";

    private RestRtspController rtspController = new RestRtspController();

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        // Must be set before Server.main and must match the port in rtspUrl.
        Settings.RTSP_PORT.setValue(2554);
        //run server
        Server.main(new String[0]);
    }

    @Test
    public void pullRtspStreams() throws Exception {
        List<StreamSession> streams = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            StreamSession stream = new StreamSession(rtspStreamName + i);
            stream.start(6000);
            streams.add(stream);
            Map pull = new HashMap();
            pull.put("uri", rtspUrl + i);
            rtspController.startup(pull);
            // The pulled stream is registered under its full URI, not under the short name.
            StreamWaiter.waitForStream(rtspUrl + i, 6000);
            RemotePlayAgent agent = RemotePlayRegistry.getInstance().findByUri(rtspUrl + i);
            // Any state other than PLAY_SENT ends the wait.
            StreamWaiter.waitUntil(() -> !agent.getAgentState().equals(RemotePlayState.PLAY_SENT), 6000);
            //sleep a little before terminating
            Thread.sleep(300);

            Map terminate = new HashMap();
            terminate.put("uri", rtspUrl + i);
            rtspController.terminate(terminate);
        }
        //sleep a little time after terminations
        Thread.sleep(1000);
        //stop streams
        for (StreamSession stream : streams) {
            // Publishers outlive their pulls and are closed only once every pull is terminated.
            stream.close();
        }
        //wait for streams to stop
        StreamWaiter.waitUntilIdle(6000);
        //check stream leak
        Assert.assertEquals(MediaSessionRegistry.getInstance().getSessionCount(), 0);
    }
}
