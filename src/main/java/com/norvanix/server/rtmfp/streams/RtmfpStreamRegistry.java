/*
 * Keeps one process-wide map of stream objects by name; the synchronized wrapper serializes each
 * call. Adding a name again replaces its stream.
 */
package com.norvanix.server.rtmfp.streams;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The streams that RTMFP clients can play, by name.
 */
public class RtmfpStreamRegistry {

    private static final RtmfpStreamRegistry instance = new RtmfpStreamRegistry();

    private final Map<String, Object> streams = Collections.synchronizedMap(new HashMap<>());

    public static RtmfpStreamRegistry getInstance() {
        return instance;
    }

    public void addStream(String name, Object stream) {
        streams.put(name, stream);
    }

    public void removeStream(String name) {
        // Removing an unknown name does nothing.
        streams.remove(name);
    }
}
