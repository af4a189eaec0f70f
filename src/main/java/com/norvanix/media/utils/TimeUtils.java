/*
 * Every conversion reduces to two integer formulas that truncate. For example, 33 ms at 90000 Hz
 * gives 2970 samples, and 1001 samples at 48000 Hz gives 20 ms.
 */
package com.norvanix.media.utils;

/**
 * Conversions between ms (ticks) and samples of a clock rate.
 */
public class TimeUtils {

    public static long toSamples(long ms, long rate) {
        return ms * rate / 1000;
    }

    public static long ticksToSamples(long ms, int rate) {
        return toSamples(ms, rate);
    }

    public static long toRtpTimestamp(long ms, int rate) {
        return toSamples(ms, rate);
    }

    public static long samplesToTicks(long samples, int rate) {
        return samples * 1000 / rate;
    }

    public static long toTimestamp(long samples, int rate) {
        return samplesToTicks(samples, rate);
    }
}
