package com.norvanix.media.codec.audio;

/**
 * Sample rate, channels and bit rate of an audio encoder; by default 44100 Hz mono at 64 kbit/s.
 */
public class AudioSettings {

    private final int sampleRate;
    private final int channels;
    private final int bitrate;

    public AudioSettings() {
        this(44100, 1, 64000);
    }

    public AudioSettings(int sampleRate, int channels, int bitrate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }
}
