package com.norvanix.media.handler;

/**
 * The handler of a SFU track's audio frames.
 */
public class AudioTrackHandler extends AudioHandler {
    public AudioTrackHandler(String streamName, String id) {
        super(streamName, id);
    }
}
