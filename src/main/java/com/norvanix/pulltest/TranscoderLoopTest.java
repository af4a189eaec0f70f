/*
 * Checks that repeated transcoder2 pulls leave the MediaSessionRegistry empty once each pull is
 * terminated and the source client closes. The server starts once per class through Server.main.
 * The single test reuses one TranscoderAgentFilter across all iterations, rewriting its URI and
 * local stream name each time. It converts the filter to a Map through Jackson before passing it
 * to the controller.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.rest.server.rest_v2.RestTranscoderController2;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.test.common.helpers.StreamSession;
import com.norvanix.test.common.helpers.StreamWaiter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/*
    This test class runs a loop of 10 transcoder2:// pull requests through the RestTranscoderController2.
    Each iteration:
    - Starts a pull
    - Waits for the transcoded output stream's media session to be ready
    - Terminates the pull using the local stream name

    After all 10 iterations, the test pauses for one second, closes the source stream client,
    then checks that the MediaSessionRegistry is empty.
 */
public class TranscoderLoopTest {
    private final RestTranscoderController2 transcoderController = new RestTranscoderController2();

    private StreamSession streamClient;
    private final String uri = "transcoder2://tcode";
    private final String remoteStreamName = "streamName";
    private final String localStreamName = "localStream";

    /**
     * Fixed encoder size and frame rate, applied to every iteration's transcoder.
     */
    private final Integer width = 320;
    private final Integer height = 240;
    private final Integer fps = 30;

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void runTranscoderLoop() throws Exception {
        streamClient = new StreamSession(remoteStreamName);
        streamClient.connect(6000);

        // Waits on the source stream's name. The wait inside the loop passes a media session id
        // instead.
        StreamWaiter.waitForStreamReady(remoteStreamName, 6000);
        TranscoderEncoderConfig encoder = new TranscoderEncoderConfig();
        encoder.setWidth(width);
        encoder.setHeight(height);
        encoder.setFps(fps);

        TranscoderAgentFilter filter = new TranscoderAgentFilter();
        filter.setLocalStreamName(localStreamName);
        filter.setRemoteStreamName(remoteStreamName);
        filter.setEncoder(encoder);

        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < 10; i++) {
            filter.setUri(uri + i);
            filter.setLocalStreamName(localStreamName + i);
            // A round trip through JSON turns the bean's properties into the key/value map form
            // that the controller's pull takes.
            Map<String,Object> map = mapper.readValue(mapper.writeValueAsString(filter), Map.class);
            transcoderController.pull(map);

            // The media session for the new local stream must already exist right after pull, or
            // getId() throws.
            StreamWaiter.waitForStreamReady(MediaSessionRegistry.getInstance().getMediaSession(localStreamName + i).getId(), 6000);

            Map<String,Object> terminateMap = new HashMap<>();
            terminateMap.put("localStreamName", localStreamName + i);
            // Termination is keyed only by the local stream name, not by the URI.
            transcoderController.terminate(terminateMap);
        }

        Thread.sleep(1000);

        streamClient.close();

        StreamWaiter.awaitIdle(6000);
        // TestNG's assertEquals takes the actual value first and the expected value second.
        Assert.assertEquals(MediaSessionRegistry.getInstance().getSessionCount(), 0);
        // clearAll runs only if the assertion passed.
        MediaSessionRegistry.getInstance().clearAll();
    }
}
