package com.norvanix.cdn.profile;

/**
 * A video profile; a size of 0 keeps the source's.
 */
public class VideoStreamProfile implements IVideoStreamProfile {

    private int width;
    private int height;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
