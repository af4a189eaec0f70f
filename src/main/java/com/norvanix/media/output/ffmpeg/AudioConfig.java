/*
 * Holds an audio track's codec name, time base and channel count, fixed at construction, and
 * extradata that can be set later.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.AVRational;

/**
 * The audio track of a container: codec, time base (1/sample rate), channels and the codec's
 * extradata (AAC: its AudioSpecificConfig).
 */
public class AudioConfig {

    private final String codecName;
    private final AVRational timeBase;
    private final Integer channels;
    /**
     * Not final and null until setExtradata is called; the array given is stored as is, not
     * copied.
     */
    private byte[] extradata;

    public AudioConfig(String codecName, AVRational timeBase, Integer channels) {
        this.codecName = codecName;
        this.timeBase = timeBase;
        this.channels = channels;
    }

    public String getCodecName() {
        return codecName;
    }

    public AVRational getTimeBase() {
        return timeBase;
    }

    public Integer getChannels() {
        return channels;
    }

    public byte[] getExtradata() {
        return extradata;
    }

    public void setExtradata(byte[] extradata) {
        this.extradata = extradata;
    }

    @Override
    public String toString() {
        // Extradata is left out of the text.
        return "AudioConfig{" + codecName + ", " + timeBase + ", channels " + channels + "}";
    }
}
