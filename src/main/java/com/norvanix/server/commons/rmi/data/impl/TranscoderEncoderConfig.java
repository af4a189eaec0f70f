/*
 * Holds a transcoder encoder's width, height and frame rate as boxed Integers, so each can stay
 * null when unset instead of defaulting to zero the way a primitive would.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * The picture size and frame rate of a transcoder's H.264.
 */
public class TranscoderEncoderConfig {

    private Integer width;
    private Integer height;
    private Integer fps;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }
}
