package com.norvanix.server.remote;

/**
 * An agent's state: NEW until its local stream publishes, then processed from a remote source (an
 * RTMP url) or a local one (a file, a local stream).
 */
public enum RemoteAgentState {
    NEW,
    PROCESSED_REMOTE,
    PROCESSED_LOCAL
}
