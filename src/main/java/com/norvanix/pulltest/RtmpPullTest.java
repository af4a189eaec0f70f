/*
 * Tests pulling an RTMP stream through the REST pull controller, terminating it, and listing
 * agents, using a live server started once per class by Server.main. Before each test, resetState
 * shuts down registered agents, removes every transponder, replaces the shared static stream
 * client, and starts a fresh transponder for testStream. Agents are created either through the
 * controller (pull) or directly through RemoteAgentLauncher (createAgent). Each test ends by
 * arming ExpectedException for a Conflict or NotFound error on a repeated or now-empty call.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.transponder.Transponder;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentStream;
import com.norvanix.server.remote.RemoteAgentLauncher;
import com.norvanix.server.remote.rtmp.RemoteAgent;
import com.norvanix.server.remote.rtmp.RemoteAgentRegistry;
import com.norvanix.test.common.helpers.StreamSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class RtmpPullTest {
    private RestPullRtmpStreamController pullController = new RestPullRtmpStreamController();

    /**
     * Static, so the client outlives each test instance and the next resetState can close it
     * before opening a replacement.
     */
    private static StreamSession streamClient;
    private String streamName = "testStream";
    private String rtmpUrl = "rtmp://127.0.0.1:1935/";
    private String agentExistsMessage = "Agent already exists";
    private String notFoundMessage = "NOT FOUND";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        // Starts the whole server in-process once before any test in the class runs.
        Server.main(new String[0]);
    }

    @Before
    public void resetState() throws Exception {
        // Agents are shut down before the transponders are removed and the client is replaced.
        shutdownAgents();
        for (Transponder transponder : TransponderManager.getInstance().getTransponders()) {
            // Each transponder is removed by the id of its media session, and its reference is
            // then cleared with setMediaSession(null).
            TransponderManager.getInstance().removeTransponder(transponder.getMediaSession().getId());
            transponder.setMediaSession(null);
        }
        if (streamClient != null) {
            streamClient.close();
        }
        // The new client is connected before the registry lookup below, because
        // getMediaSession(streamName) is read right away and a null result would throw at getId().
        streamClient = new StreamSession(streamName);
        streamClient.connect(6000);

        TransponderStartup startup = new TransponderStartup();
        startup.setMediaSessionId(MediaSessionRegistry.getInstance().getMediaSession(streamName).getId());
        startup.setRtmpUrl(rtmpUrl);
        startup.setStreamName(streamName);
        // The transponder is bound to the current media session of testStream together with the
        // RTMP URL and stream name.
        TransponderManager.getInstance().startTransponder(startup);
    }

    @Test
    public void pullDuplicateConflict() {
        //Pull the stream
        Map<String, Object> filter = new HashMap<>();
        filter.put("uri", rtmpUrl + streamName);
        pullController.pull(filter);
        // find(null) is used here to list every registered agent, and exactly one must match the
        // pulled URI.
        List<RemoteAgent> agents = RemoteAgentRegistry.getInstance().find(null);
        Assert.assertEquals(1, agents.size());
        Assert.assertTrue(agents.get(0).matchesByUri(rtmpUrl + streamName));

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        // Pulling the same URI a second time must fail with "Agent already exists".
        pullController.pull(filter);
    }

    @Test
    public void terminateMissingAgent() throws Exception {
        // The agent is launched directly, bypassing the controller, so terminate is tested on an
        // agent the controller did not create.
        createAgent();
        //Terminate the agent
        Map<String, Object> filter = new HashMap<>();
        filter.put("uri", rtmpUrl + streamName);
        pullController.terminate(filter);
        
        expectedException.expect(NotFoundException.class);
        // A second terminate for the same URI finds no agent. Only the exception type is checked
        // here, not its message.
        pullController.terminate(filter);
    }

    @Test
    public void findAllAfterShutdown() throws Exception {
        createAgent();
        List<AgentFilter> agents = pullController.findAll();
        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(rtmpUrl + streamName, agents.get(0).getUri());
        // The local stream name equals the URI because createAgent copies getUri() into it.
        Assert.assertEquals(rtmpUrl + streamName, agents.get(0).getLocalStreamName());
        // After shutdown, the registry holds no agents, so the following findAll is expected to
        // throw NotFoundException.
        shutdownAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        pullController.findAll();
    }

    private void createAgent() throws Exception {
        // Only onReadyToPlay acts, by starting playback on the agent stream. The other callbacks
        // do nothing.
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

        AgentFilter pull = new AgentFilter();
        pull.setUri(rtmpUrl + streamName);
        pull.setLocalStreamName(pull.getUri());
        RemoteAgentLauncher.launch(pull, listener);
    }

    private void shutdownAgents() {
        // Calls shutdown on each agent that the registry lists at this moment.
        for (RemoteAgent agent : RemoteAgentRegistry.getInstance().getAgents()) {
            agent.shutdown();
        }
    }
}
