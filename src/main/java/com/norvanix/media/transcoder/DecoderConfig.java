package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

/**
 * What a decoder decodes: the codec ("H264", "PNG"), the time base of the pts given to it,
 * whether each picture comes out as soon as it is decoded, whether pictures keep their alpha
 * plane (YUVA420P rather than YUV420P), and the H.264 decoder (FF or OPENH264; null for
 * DECODER_PRIOTIRY).
 */
public class DecoderConfig {

    private final String codec;
    private final AVRational timeBase;
    private final boolean lowDelay;
    private final String implementation;
    private boolean decodeWithAlpha;

    public DecoderConfig(String codec, AVRational timeBase, boolean lowDelay) {
        this(codec, timeBase, lowDelay, null);
    }

    public DecoderConfig(String codec, AVRational timeBase, boolean lowDelay, String implementation) {
        this.codec = codec;
        this.timeBase = timeBase;
        this.lowDelay = lowDelay;
        this.implementation = implementation;
    }

    public String getCodec() {
        return codec;
    }

    public AVRational getTimeBase() {
        return timeBase;
    }

    public boolean isLowDelay() {
        return lowDelay;
    }

    public String getImplementation() {
        return implementation;
    }

    public boolean isDecodeWithAlpha() {
        return decodeWithAlpha;
    }

    public void setDecodeWithAlpha(boolean decodeWithAlpha) {
        this.decodeWithAlpha = decodeWithAlpha;
    }
}
