package com.norvanix.media.handler;

/**
 * The handler of a SFU track's video frames.
 */
public class VideoTrackHandler extends VideoHandler {
    public VideoTrackHandler(String streamName, String id) {
        super(streamName, id);
    }
}
