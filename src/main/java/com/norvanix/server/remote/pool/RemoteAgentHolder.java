package com.norvanix.server.remote.pool;

import com.norvanix.server.remote.agent.RemoteAgent;

/**
 * A pull agent (see {@link com.norvanix.server.remote.rtmp.RemoteAgent}) under this name.
 */
public interface RemoteAgentHolder extends RemoteAgent {
}
