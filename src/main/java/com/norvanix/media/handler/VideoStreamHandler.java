package com.norvanix.media.handler;

/**
 * The handler of a stream's video frames.
 */
public class VideoStreamHandler extends VideoHandler {
    public VideoStreamHandler(String streamName, String id) {
        super(streamName, id);
    }
}
