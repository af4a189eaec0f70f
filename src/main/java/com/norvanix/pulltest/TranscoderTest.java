/*
 * Starts ten transcoders over one published stream, each with a distinct transcoder URI and local
 * stream name, and terminates each once its output media session is up. It then expects no media
 * sessions after the publisher closes and the server goes idle. Each pull request is a
 * TranscoderAgentFilter turned into a Map through a Jackson round trip, so the controller receives
 * the bean's properties as map keys.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.rest_v2.RestTranscoderController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/**
 * Tests to detect memory leak on pulling transcodes.
 */
public class TranscoderTest {

    private RestTranscoderController transcoderController = new RestTranscoderController();

    private StreamSession stream;
    private String transcoderUri = "transcoder://tcode";
    private String streamName = "streamName";
    private String localStreamName = "localStream";

    private String notFoundMessage = "NOT FOUND";
    private String agentNotFoundMessage = "Agent not found";
    private String agentExistsMessage = "Agent already exists";

    private Integer width = 320;
    private Integer height = 240;
    private Integer fps = 30;
    private String nencCodec = "NENC:H264/FFMPEG,";
    private String ffDecoderCodec = "FFDecoderNative:H264/FFMPEG,";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        //run server
        Server.main(new String[0]);
    }

    @Test
    public void pullTranscodes() throws Exception {
        stream = new StreamSession(streamName);
        stream.start(6000);
        //build event object with encoderConfig
        TranscoderEncoderConfig encoderConfig = new TranscoderEncoderConfig();
        encoderConfig.setWidth(width);
        encoderConfig.setHeight(height);
        encoderConfig.setFps(fps);
        //build pull object
        TranscoderAgentFilter pull = new TranscoderAgentFilter();
        // One filter object is reused and changed each iteration. It is serialized afresh every
        // time, so each request map carries that iteration's values.
        pull.setRemoteStreamName(streamName);
        pull.setEncoder(encoderConfig);
        for (int i = 0; i < 10; i++) {
            //fill in fields
            pull.setUri(transcoderUri + i);
            pull.setLocalStreamName(localStreamName + i);
            //build call map
            ObjectMapper mapper = new ObjectMapper();
            // Writing the bean to JSON and reading it back as a Map turns its property names into
            // keys, with nested objects such as the encoder as inner maps.
            Map map = mapper.readValue(mapper.writeValueAsString(pull), Map.class);
            //make call
            transcoderController.pull(map);
            //wait for transcoder start to retrieve media session id
            StreamWaiter.waitForMediaSession(MediaSessionRegistry.getInstance().findByName(localStreamName + i).getId(), 6000);
            //set termination params
            Map terminate = new HashMap();
            // A transcoder is terminated by its local stream name alone.
            terminate.put("localStreamName", localStreamName + i);
            //terminate
            transcoderController.terminate(terminate);
        }
        //sleep a little time after terminations
        Thread.sleep(1000);
        //stop stream
        stream.close();
        //wait for streams to stop
        StreamWaiter.waitUntilIdle(6000);
        //check stream leak
        Assert.assertEquals(MediaSessionRegistry.getInstance().getSessionCount(), 0);
    }
}
