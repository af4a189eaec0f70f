package com.norvanix.media.session;

import com.norvanix.media.rtp.frame.MediaFrame;

/**
 * A player of a media session's stream (see {@link MediaSession} on how frames flow).
 */
public interface FrameListener {

    /**
     * A frame of the session's stream; the first one a listener gets is a key frame when the stream
     * has video. Called on the publisher's thread: don't block.
     */
    void onFrame(MediaSession session, MediaFrame frame);

    /**
     * The session stopped: no more frames come.
     */
    default void onStop(MediaSession session) {
    }
}
