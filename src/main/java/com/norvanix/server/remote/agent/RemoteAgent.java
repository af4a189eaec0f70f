package com.norvanix.server.remote.agent;

import com.norvanix.server.remote.RemoteAgentState;

/**
 * A pull agent (see {@link com.norvanix.server.remote.rtmp.RemoteAgent}) under this name.
 */
public interface RemoteAgent {

    RemoteAgentState getAgentState();
}
