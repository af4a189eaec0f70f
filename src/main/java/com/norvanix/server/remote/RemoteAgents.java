package com.norvanix.server.remote;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;

/**
 * The remote agents of the server. No pull agent exists yet: every remote stream is reported not
 * found.
 */
public class RemoteAgents {

    private RemoteAgents() {
    }

    public static boolean exists(AgentFilter filter) {
        return false;
    }

    public static void connect(AgentFilter filter, RemoteAgentListener listener) {
        listener.onNotFound(filter.getRemoteStreamName());
    }
}
