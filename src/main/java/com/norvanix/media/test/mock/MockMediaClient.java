package com.norvanix.media.test.mock;

import com.norvanix.sdk.client.MediaClient;

/**
 * A media client of its own name, for media that no connected client owns.
 */
public class MockMediaClient implements MediaClient {

    private final String name;

    public MockMediaClient(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
