package com.norvanix.server.remote;

/**
 * The {@link RemoteAgentListener} of a launcher that plays an {@link AgentStream}; the other
 * callbacks do nothing unless overridden.
 */
public interface AgentListener extends RemoteAgentListener {

    void onReadyToPlay(AgentStream agentStream, String streamName);

    @Override
    default void onReadyToPlay(RemoteAgent agent, String streamName) {
        onReadyToPlay((AgentStream) agent, streamName);
    }

    @Override
    default void onNotFound(String streamName) {
    }

    @Override
    default void onConnectionFailed() {
    }

    @Override
    default void onPlayFailed(String reason) {
    }

    @Override
    default void onShutdown() {
    }
}
