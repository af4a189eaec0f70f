/*
 * Holds a target width and height for decoded pictures; both are fixed at construction, with no
 * range checks.
 */
package com.norvanix.media.transcoder;

/**
 * The size decoded pictures are scaled to.
 */
public class DecoderVideoResolution {

    private final int width;
    private final int height;

    public DecoderVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
