package com.norvanix.server.remote;

/**
 * What a launched agent tells its launcher: it is ready (play it to start its local stream), or
 * why it can't be, or that it has shut down.
 */
public interface AgentListener {

    void onReadyToPlay(AgentStream agentStream, String streamName);

    default void onNotFound(String streamName) {
    }

    default void onConnectionFailed() {
    }

    default void onPlayFailed(String reason) {
    }

    default void onShutdown() {
    }
}
