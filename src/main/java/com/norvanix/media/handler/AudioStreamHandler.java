package com.norvanix.media.handler;

/**
 * The handler of a stream's audio frames.
 */
public class AudioStreamHandler extends AudioHandler {
    public AudioStreamHandler(String streamName, String id) {
        super(streamName, id);
    }
}
