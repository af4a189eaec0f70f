/*
 * Exercises the REST connection controller's terminate, findAll and find calls against live
 * StreamSession clients. Each test connects one or two clients, checks what the controller reports
 * or does for them, then waits for the clients to drop. Each test then arms the ExpectedException
 * rule, so its last controller call must throw NotFoundException with "NOT FOUND". A @Before hook
 * first disconnects clients tied to streams already in the MediaSessionRegistry, so counts
 * asserted later are not inflated by sessions from earlier tests.
 */
package com.norvanix.pulltest;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestConnectionController;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.test.common.helpers.StreamSession;
import com.norvanix.test.common.helpers.StreamWaiter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class ConnectionTerminateTest {
    private RestConnectionController connectionController = new RestConnectionController();

    /**
     * expectMessage checks that the thrown exception's message contains this text, and all three
     * tests use it.
     */
    private String notFoundMessage = "NOT FOUND";

    /**
     * Once expect() is called, the test passes only if a matching exception escapes the method.
     * Statements after the throwing call never run.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Before
    public void disconnectAllClients() {
        // Streams and clients are linked here by the stream's session id, which is used as the
        // client id for the lookup.
        for (Stream stream: MediaSessionRegistry.getInstance().getStreams()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(stream.getSessionId());
            // findByClientId yields null for streams with no matching client, and those streams
            // are skipped.
            if (wcsClient != null)
                wcsClient.getClient().disconnect(1000, "Normal disconnect");
        }
    }

    @Test
    public void terminateConnection() throws InterruptedException {
        StreamSession streamSession = new StreamSession("test_1");
        streamSession.connect(6000);
        Map<String, Object> filter = new HashMap<>();
        // The controller filters by the "sessionId" key, and the value is the client id of the
        // session just connected.
        filter.put("sessionId", streamSession.getClientId());
        connectionController.terminate(filter);
        // waitForClientGone returns a boolean, so the assertion fails if the terminated client is
        // still present when the 6000 limit runs out.
        Assert.assertTrue(StreamWaiter.waitForClientGone(streamSession.getClientId(), 6000));

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // put replaces the value under the same key, so the reused map now names a session that
        // was never created.
        filter.put("sessionId", "12345");
        connectionController.terminate(filter);
    }

    @Test
    public void findAllConnections() throws InterruptedException {
        StreamSession streamSession = new StreamSession("test_1");
        streamSession.connect(6000);
        StreamSession streamSession2 = new StreamSession("test_2");
        streamSession2.connect(6000);
        // The count of exactly 2 holds only because the @Before hook removed clients left from
        // earlier tests.
        Assert.assertEquals(2, connectionController.findAll().size());
        streamSession.disconnect();
        streamSession2.disconnect();
        // The boolean results are ignored here. The waits only hold the test until both clients
        // are gone before the final call.
        StreamWaiter.waitForClientGone(streamSession.getClientId(), 6000);
        StreamWaiter.waitForClientGone(streamSession2.getClientId(), 6000);
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // With no connections left, findAll is expected to throw rather than return an empty list.
        connectionController.findAll();
    }

    @Test
    public void findConnectionBySessionId() throws InterruptedException {
        StreamSession streamSession = new StreamSession("test_1");
        streamSession.connect(6000);
        Map<String,Object> filter = new HashMap<>();
        filter.put("sessionId", streamSession.getClientId());
        List<Connection> connections = connectionController.find(filter);
        Assert.assertEquals(1, connections.size());
        // The connection's session id must match the client id that was used as the filter value.
        Assert.assertEquals(streamSession.getClientId(), connections.get(0).getSessionId());
        streamSession.disconnect();
        StreamWaiter.waitForClientGone(streamSession.getClientId(), 6000);
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // The same filter is reused after the disconnect and now matches nothing.
        connectionController.find(filter);
    }
}
