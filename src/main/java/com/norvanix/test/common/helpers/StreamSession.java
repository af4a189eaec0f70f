package com.norvanix.test.common.helpers;

import com.norvanix.server.Server;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The publisher of {@link com.norvanix.test.playback.helper.StreamSession} as a connection: it
 * starts the server when no test did.
 */
public class StreamSession extends com.norvanix.test.playback.helper.StreamSession {

    public StreamSession(String streamName) {
        super(streamName);
    }

    public void connect(int timeoutMs) throws InterruptedException {
        try {
            Server.main(new String[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        start(timeoutMs);
    }

    /**
     * The client id of the connection on the server.
     */
    public String getClientId() {
        return remote.getClientId();
    }

    public void disconnect() {
        remote.stop();
    }
}
