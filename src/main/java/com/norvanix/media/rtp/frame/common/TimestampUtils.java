package com.norvanix.media.rtp.frame.common;

/**
 * RTP timestamp arithmetic modulo 2^32.
 */
public class TimestampUtils {

    /**
     * Whether ts is ahead of last modulo 2^32, a wrap included.
     */
    public static boolean isWrapped(long ts, long last) {
        long ahead = (ts - last) & 0xFFFFFFFFL;
        return ahead != 0 && ahead < 0x80000000L;
    }

    /**
     * How far ts lags behind last, modulo 2^32.
     */
    public static long timestampDelta(long ts, long last) {
        return (last - ts) & 0xFFFFFFFFL;
    }
}
