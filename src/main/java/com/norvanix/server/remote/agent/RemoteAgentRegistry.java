package com.norvanix.server.remote.agent;

/**
 * The pull agents of {@link com.norvanix.server.remote.rtmp.RemoteAgentRegistry} under this name.
 */
public class RemoteAgentRegistry {

    public static com.norvanix.server.remote.rtmp.RemoteAgentRegistry getInstance() {
        return com.norvanix.server.remote.rtmp.RemoteAgentRegistry.getInstance();
    }
}
