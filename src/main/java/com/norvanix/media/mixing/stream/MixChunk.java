package com.norvanix.media.mixing.stream;

/**
 * PCM of an input of an audio mix: 16-bit mono samples from sample number start (the mix's rate).
 */
public class MixChunk {

    public final long start;
    public final short[] samples;

    public MixChunk(long start, short[] samples) {
        this.start = start;
        this.samples = samples;
    }
}
