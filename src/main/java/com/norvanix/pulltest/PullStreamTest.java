/*
 * Pushes and pulls a stream over a WebSocket URI on the local host, ten times in each direction,
 * terminating each transfer, then checks that the remote stream manager holds no streams. Before
 * each test a stream named streamName is published, and after each test it is closed and the
 * server is awaited until idle. Each iteration waits for the new stream and its media session
 * before terminating. A push is terminated by its remote name, a pull by its local name.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.rest_v2.RestPullStreamController;
import com.norvanix.server.Server;
import com.norvanix.server.remote.stream.RemoteStreamManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

public class PullStreamTest {

    private RestPullStreamController pullController = new RestPullStreamController();

    private StreamSession stream;
    /**
     * Points at the local host, so pushed and pulled copies appear in this server's own registry.
     */
    private String remoteUri = "ws://127.0.0.1:8080";
    private String streamName = "streamName";
    private String localStreamPrefix = "localStream";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        //run server
        Server.main(new String[0]);
    }

    @Before
    public void openStream() throws InterruptedException {
        stream = new StreamSession(streamName);
        stream.start(6000);
    }

    @After
    public void closeStream() throws InterruptedException {
        // JUnit creates a new instance per test, so stream is null only if openStream failed
        // before assigning it.
        if (stream != null) {
            stream.close();
            StreamWaiter.waitUntilIdle(6000);
        }
    }

    @Test
    public void pushStreams() throws InterruptedException {
        for (int i = 0; i<10; i++) {
            Map pull = new HashMap();
            pull.put("uri", remoteUri);
            // For a push, the published stream is the source and localStream<i> is the name it
            // gets on the far side.
            pull.put("localStreamName", streamName);
            pull.put("remoteStreamName", localStreamPrefix + i);
            pullController.push(pull);
            //wait for remote stream
            StreamWaiter.waitForStream(localStreamPrefix + i, 6000);
            //wait for media session on local server
            MediaSession remoteSession = MediaSessionRegistry.getInstance().findByName(localStreamPrefix + i);
            // Uses the session found by name on the line above, so waitForStream must already have
            // registered it.
            StreamWaiter.waitForMediaSession(remoteSession.getId(), 6000);

            //terminate
            HashMap termPull = new HashMap();
            termPull.put("remoteStreamName", localStreamPrefix + i);
            // A pushed stream is identified for termination only by its remote name.
            pullController.terminate(termPull);
        }
        //sleep a little time after terminations
        Thread.sleep(1000);
        //check stream leak
        Assert.assertEquals(RemoteStreamManager.getInstance().getStreams(), Collections.emptyList());
    }

    @Test
    public void pullStreams() throws InterruptedException {
        //sleep 500 ms before pulling
        Thread.sleep(500);
        for (int i = 0; i<10; i++) {
            Map pull = new HashMap();
            pull.put("uri", remoteUri);
            pull.put("localStreamName", localStreamPrefix + i);
            // For a pull, the published stream is the remote source and localStream<i> is the
            // local copy.
            pull.put("remoteStreamName", streamName);
            pullController.pull(pull);
            //wait for remote stream
            StreamWaiter.waitForStream(localStreamPrefix + i, 6000);
            //wait for media session on local server
            MediaSession remoteSession = MediaSessionRegistry.getInstance().findByName(localStreamPrefix + i);
            StreamWaiter.waitForMediaSession(remoteSession.getId(), 6000);

            //terminate
            HashMap termPull = new HashMap();
            termPull.put("localStreamName", localStreamPrefix + i);
            // A pulled stream is identified for termination only by its local name.
            pullController.terminate(termPull);
        }
        //sleep a little time after terminations
        Thread.sleep(1000);
        //check stream leak
        Assert.assertEquals(RemoteStreamManager.getInstance().getStreams(), Collections.emptyList());
    }
}
