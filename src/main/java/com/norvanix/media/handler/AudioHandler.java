/*
 * Counts the size of each audio frame handled toward the minute's average frame size.
 */
package com.norvanix.media.handler;

import com.norvanix.media.frame.AudioFrame;

public abstract class AudioHandler extends MediaHandler {
    protected AudioHandler(String streamName, String id) {
        super(streamName, id);
    }

    public void handle(AudioFrame frame) {
        count(frame.getSize());
    }
}
