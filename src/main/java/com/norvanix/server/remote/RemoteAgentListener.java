package com.norvanix.server.remote;

/**
 * Told how a remote agent's connection and play go.
 */
public interface RemoteAgentListener {

    void onReadyToPlay(RemoteAgent agent, String streamName);

    void onNotFound(String streamName);

    void onConnectionFailed();

    void onPlayFailed(String reason);

    void onShutdown();
}
