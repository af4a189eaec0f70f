package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

/**
 * What an encoder makes: the codec ("H264"), the picture size and the key frame interval. The
 * time base and the two flags of the callers' form are not needed: pictures carry their time in
 * ms and the one H.264 encoder (OpenH264) has no delay.
 */
public class EncoderConfig {

    private final String codec;
    private final int width;
    private final int height;
    private int gopSize = 60;

    public EncoderConfig(String codec, AVRational timeBase, int width, int height, boolean hardware, boolean lowDelay) {
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    public String getCodec() {
        return codec;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGopSize() {
        return gopSize;
    }

    public void setGopSize(int gopSize) {
        this.gopSize = gopSize;
    }
}
