/*
 * Describes a video frame by type and picture size only, with no encoded bytes. getData gives an
 * empty array whatever annexB asks, getSize gives 0, and width and height appear only in toString.
 */
package com.norvanix.media.rtp.format.video;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;

/**
 * A video frame of a type and picture size, without data.
 */
public class VideoFrame extends MediaFrame {
    private FrameType frameType;
    private int width;
    private int height;

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public FrameType getFrameType() {
        return frameType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public byte[] getData(boolean annexB) {
        // A new empty array is returned on each call.
        return new byte[0];
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public String toString() {
        return "VideoFrame{" + frameType + ", " + width + "x" + height + "}";
    }
}
