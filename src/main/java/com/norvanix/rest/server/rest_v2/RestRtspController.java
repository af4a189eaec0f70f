/*
 * Starts and stops RTSP pulls kept in RemotePlayRegistry, keyed by their uri.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.remote.rtsp.RemotePlayAgent;
import com.norvanix.server.remote.rtsp.RemotePlayRegistry;

import java.util.Map;

/**
 * RTSP pulls by "uri" (rtsp://host:port/name): each publishes the stream here under its uri.
 */
public class RestRtspController {

    public void startup(Map<String, Object> params) {
        // When the registry's startup returns false, the answer is 409 "Agent already exists".
        if (!RemotePlayRegistry.getInstance().startup((String) params.get("uri"))) {
            throw new ConflictException("Agent already exists");
        }
    }

    public void terminate(Map<String, Object> params) {
        // A uri with no agent gives 404; otherwise that agent is shut down.
        RemotePlayAgent agent = RemotePlayRegistry.getInstance().findByUri((String) params.get("uri"));
        if (agent == null) {
            throw new NotFoundException("Agent not found");
        }
        agent.shutdown();
    }
}
