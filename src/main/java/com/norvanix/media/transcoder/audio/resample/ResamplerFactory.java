/*
 * Builds mono 16-bit resamplers; the float rates are truncated to whole hertz, so 44100.9 becomes
 * 44100.
 */
package com.norvanix.media.transcoder.audio.resample;

import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;

public class ResamplerFactory {

    /**
     * A resampler of mono 16-bit PCM.
     */
    public static Resampler create(float inRate, float outRate) {
        return new Resampler(AV_SAMPLE_FMT_S16, (int) inRate, 1, AV_SAMPLE_FMT_S16, (int) outRate, 1);
    }
}
