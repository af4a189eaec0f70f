package com.norvanix.server.remote.rtsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTSP pulls by uri, each kept until it ends.
 */
public class RemotePlayRegistry {

    private static final RemotePlayRegistry instance = new RemotePlayRegistry();

    private final Map<String, RemotePlayAgent> agents = new ConcurrentHashMap<>();

    public static RemotePlayRegistry getInstance() {
        return instance;
    }

    public RemotePlayAgent findByUri(String uri) {
        return agents.get(uri);
    }

    /**
     * Starts a pull of the uri; false when there is one.
     */
    public boolean startup(String uri) {
        RemotePlayAgent agent = new RemotePlayAgent(uri);
        if (agents.putIfAbsent(uri, agent) != null) {
            return false;
        }
        agent.start();
        return true;
    }

    void remove(RemotePlayAgent agent) {
        agents.remove(agent.getUri(), agent);
    }
}
