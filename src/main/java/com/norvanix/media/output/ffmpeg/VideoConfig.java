/*
 * Describes a container's video track: its codec, its time base taken from the codec's rate, and a
 * size that starts at 0 until set.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.utils.AVRational;

/**
 * The video track of a container: codec, time base (1/90000 for H.264) and size (0 when not known).
 */
public class VideoConfig {

    private final CodecFormat codec;
    private int width;
    private int height;

    public VideoConfig(CodecFormat codec) {
        this.codec = codec;
    }

    public CodecFormat getCodec() {
        return codec;
    }

    public AVRational getTimeBase() {
        // Built on each call as 1 over the codec's sample rate, so a codec at 90000 gives 1/90000.
        return new AVRational(1, codec.getSampleRate());
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "VideoConfig{" + codec + ", " + width + "x" + height + "}";
    }
}
