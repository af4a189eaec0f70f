package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.rtmp.metadata.StreamMetadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The streams that RTMP clients can play, by name, with their metadata.
 */
public class RtmpServerRegistry {

    private static final RtmpServerRegistry instance = new RtmpServerRegistry();

    private final Map<String, StreamMetadata> streams = new ConcurrentHashMap<>();

    public static RtmpServerRegistry getInstance() {
        return instance;
    }

    public StreamMetadata addStream(String name, StreamMetadata metadata) {
        streams.put(name, metadata);
        return metadata;
    }

    /**
     * The metadata of the stream of this name, or null.
     */
    public StreamMetadata getStream(String name) {
        return streams.get(name);
    }

    public void removeStream(String name) {
        streams.remove(name);
    }
}
