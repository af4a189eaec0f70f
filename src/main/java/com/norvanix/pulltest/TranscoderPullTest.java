/*
 * Covers the REST transcoder controller's pull, find, findAll and terminate against a live server
 * started once per class. Before each test, resetState shuts down transcoder agents and replaces
 * the shared static stream client for "streamName". Agents come either from a controller pull
 * built from a TranscoderAgentFilter converted to a Map, or from createAgent, which launches one
 * directly through RemoteAgentLauncher with the same URI, names and encoder. Each test ends by
 * arming ExpectedException for a Conflict or NotFound error. The class carries @Ignore, so JUnit
 * skips all of its tests.
 */
package com.norvanix.pulltest;

import com.norvanix.media.MediaLog;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestTranscoderController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentStream;
import com.norvanix.server.remote.RemoteAgentLauncher;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;
import com.norvanix.test.common.helpers.StreamSession;
import com.norvanix.test.common.helpers.StreamWaiter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Test pull
 */
@Ignore
public class TranscoderPullTest {
    /**
     * Each test instance gets its own controller, while the stream client is shared through a
     * static field.
     */
    private RestTranscoderController transcoderController = new RestTranscoderController();

    private static StreamSession streamClient;
    private String transcoderUri = "transcoder://tcode1";
    private String streamName = "streamName";
    private String localStreamName = "localStream";
    private String notFoundMessage = "NOT FOUND";
    /**
     * terminate reports this message on a missing agent, whereas find and findAll report
     * notFoundMessage.
     */
    private String agentNotFoundMessage = "Agent not found";
    private String agentExistsMessage = "Agent already exists";
    private Integer width = 320;
    private Integer height = 240;
    private Integer fps = 30;
    /**
     * This string and the next are matched as substrings of media log lines, including the
     * trailing comma.
     */
    private String nencCodec = "NENC:H264/FFMPEG,";
    private String ffDecoderCodec = "FFDecoderNative:H264/FFMPEG,";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Before
    public void resetState() throws Exception {
        // Agents are cleared before the client is swapped, so each test starts with an empty
        // TranscoderAgentRegistry.
        shutdownAgents();
        // Null only before the first test, because the field is static and outlives each test
        // instance.
        if (streamClient != null) {
            streamClient.close();
        }
        streamClient = new StreamSession(streamName);
        streamClient.connect(6000);
    }

    @Test
    public void pullTranscoder() throws IOException, InterruptedException {
        //Pull the stream
        TranscoderAgentFilter filter = new TranscoderAgentFilter();
        filter.setUri(transcoderUri);
        filter.setLocalStreamName(localStreamName);
        filter.setRemoteStreamName(streamName);
        TranscoderEncoderConfig encoder = new TranscoderEncoderConfig();
        encoder.setWidth(width);
        encoder.setHeight(height);
        encoder.setFps(fps);
        filter.setEncoder(encoder);
        ObjectMapper mapper = new ObjectMapper();
        // Serialising the filter and reading it back as a Map produces the key/value form the
        // controller's pull takes.
        Map<String,Object> map = mapper.readValue(mapper.writeValueAsString(filter), Map.class);
        transcoderController.pull(map);
        
        // Both waits must report true before the full log is read below, so those entries are
        // present when the text is searched.
        Assert.assertTrue(StreamWaiter.waitForLogEntry(ffDecoderCodec, 10, 6000));
        Assert.assertTrue(StreamWaiter.waitForLogEntry(nencCodec, 10, 6000));

        //Collect the media log lines
        String logText = "";
        // Joins every media log line, each followed by a newline, into one string for the contains
        // checks.
        for (String line : MediaLog.getInstance().getLines()) {
            logText += line + "\n";
        }
        
        // find(null) lists every registered agent, and exactly one must carry the URI and both
        // stream names set above.
        List<TranscoderAgent> agents = TranscoderAgentRegistry.getInstance().find(null);
        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).getFilter().getUri());
        Assert.assertEquals(localStreamName, agents.get(0).getFilter().getLocalStreamName());
        Assert.assertEquals(streamName, agents.get(0).getFilter().getRemoteStreamName());
        Assert.assertTrue(logText.contains(nencCodec));
        Assert.assertTrue(logText.contains(ffDecoderCodec));

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        // The same map is pulled again, and it must be rejected with "Agent already exists".
        transcoderController.pull(map);
    }

    @Test
    public void findAllAfterShutdown() throws Exception {
        // This agent is created outside the controller, yet findAll must still report it.
        createAgent();
        List<AgentFilter> agents = transcoderController.findAll();
        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).getUri());
        Assert.assertEquals(localStreamName, agents.get(0).getLocalStreamName());
        // With the agents shut down, the next findAll has nothing to return and is expected to
        // throw.
        shutdownAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        transcoderController.findAll();
    }

    @Test
    public void findTranscoder() throws Exception {
        createAgent();
        Map<String,Object> filter = new HashMap<>();
        // Keys match the filter property names. All three must match the agent launched by
        // createAgent.
        filter.put("uri", transcoderUri);
        filter.put("remoteStreamName", streamName);
        filter.put("localStreamName", localStreamName);
        List<AgentFilter> agents = transcoderController.find(filter);
        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).getUri());
        Assert.assertEquals(localStreamName, agents.get(0).getLocalStreamName());
        Assert.assertEquals(streamName, agents.get(0).getRemoteStreamName());
        shutdownAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // The same three-key filter after shutdown must yield NotFoundException rather than an
        // empty list.
        transcoderController.find(filter);
    }

    @Test
    public void terminateMissingAgent() throws Exception {
        createAgent();
        //Terminate the agent
        Map<String, Object> filter = new HashMap<>();
        filter.put("uri", transcoderUri);
        // Only the URI is supplied, and it is enough to locate and terminate the agent.
        transcoderController.terminate(filter);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(agentNotFoundMessage);
        // The second terminate for the same URI must fail with "Agent not found".
        transcoderController.terminate(filter);
    }

    private void createAgent() throws Exception {
        // Only onReadyToPlay acts, by starting playback. The other callbacks are left empty.
        AgentListener listener = new AgentListener() {
            @Override
            public void onReadyToPlay(AgentStream agentStream, String s) {
                agentStream.play();
            }

            @Override
            public void onNotFound(String s) {

            }

            @Override
            public void onConnectionFailed() {

            }

            @Override
            public void onPlayFailed(String s) {

            }

            @Override
            public void onShutdown() {

            }
        };

        // Built with the same URI, stream names and encoder as in pullTranscoder, so find and
        // findAll results can be compared with the fields.
        TranscoderAgentFilter pull = new TranscoderAgentFilter();
        pull.setUri(transcoderUri);
        pull.setLocalStreamName(localStreamName);
        pull.setRemoteStreamName(streamName);
        TranscoderEncoderConfig encoder = new TranscoderEncoderConfig();
        encoder.setWidth(width);
        encoder.setHeight(height);
        encoder.setFps(fps);
        pull.setEncoder(encoder);
        RemoteAgentLauncher.launch(pull, listener);
    }

    private void shutdownAgents() {
        // Calls shutdown on each agent that the registry lists at the time of the call.
        for (TranscoderAgent agent : TranscoderAgentRegistry.getInstance().getAgents()) {
            agent.shutdown();
        }
    }
}
