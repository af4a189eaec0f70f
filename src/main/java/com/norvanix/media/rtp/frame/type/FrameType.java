/*
 * Kinds of media frame: video key, video inter, audio.
 */
package com.norvanix.media.rtp.frame.type;

public enum FrameType {
    videoFrameKey, videoFrameInter, audioFrame
}
