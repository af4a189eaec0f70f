/*
 * Counts the size of each video frame handled toward the minute's average frame size.
 */
package com.norvanix.media.handler;

import com.norvanix.media.rtp.format.video.VideoFrame;

public abstract class VideoHandler extends MediaHandler {
    protected VideoHandler(String streamName, String id) {
        super(streamName, id);
    }

    public void handle(VideoFrame frame) {
        count(frame.getSize());
    }
}
