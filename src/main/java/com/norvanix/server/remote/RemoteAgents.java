/*
 * Static entry points for pull agents: connect hands the filter to RemoteAgentLauncher.launch, and
 * exists asks both the pull registry and the RTSP registry for an agent of the filter's uri.
 */
package com.norvanix.server.remote;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.rtmp.RemoteAgentRegistry;
import com.norvanix.server.remote.rtsp.RemotePlayRegistry;

/**
 * The pull agents of remote streams, by their uri (see {@link RemoteAgentLauncher}).
 */
public class RemoteAgents {

    private RemoteAgents() {
    }

    public static boolean exists(AgentFilter filter) {
        // Only the uri is carried into the lookup filter; the RTSP pulls are looked up by uri
        // alone.
        return !RemoteAgentRegistry.getInstance().find(new AgentFilter(filter.getUri(), null, null)).isEmpty()
                || RemotePlayRegistry.getInstance().findByUri(filter.getUri()) != null;
    }

    public static void connect(AgentFilter filter, RemoteAgentListener listener) {
        RemoteAgentLauncher.launch(filter, listener);
    }
}
