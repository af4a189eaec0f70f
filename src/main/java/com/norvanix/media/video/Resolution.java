package com.norvanix.media.video;

/**
 * A picture size; 0x0 when not known.
 */
public class Resolution {

    private int width;
    private int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        return width == 0 && height == 0;
    }

    /**
     * Takes the size; true when it differs from the one held.
     */
    public boolean update(int width, int height) {
        boolean changed = width != this.width || height != this.height;
        this.width = width;
        this.height = height;
        return changed;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
