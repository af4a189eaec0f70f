package com.norvanix.server.remote.pool;

import com.norvanix.server.remote.rtmp.RemoteAgentRegistry;

/**
 * The pull agents of {@link RemoteAgentRegistry} under this name.
 */
public class RemoteAgentPool {

    public static RemoteAgentRegistry getInstance() {
        return RemoteAgentRegistry.getInstance();
    }
}
