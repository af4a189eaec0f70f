package com.norvanix.server.remote;

/**
 * A connection that pulls a stream from another server and publishes it here.
 */
public interface RemoteAgent {

    void play();
}
