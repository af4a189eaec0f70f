package com.norvanix.media.utils;

/**
 * Moves the timestamps of a stream so that the first one shifted becomes startFrom ms; the files
 * or segments that share one shifter share its offset.
 */
public class TimestampShifter {

    private final long startFrom;
    private Long offsetMs;

    public TimestampShifter(long startFrom) {
        this.startFrom = startFrom;
    }

    /**
     * The timestamp, in units of 1/rate s, moved by the shifter's offset.
     */
    public synchronized long shift(long timestamp, long rate) {
        if (offsetMs == null) {
            offsetMs = startFrom - timestamp * 1000 / rate;
        }
        return timestamp + offsetMs * rate / 1000;
    }
}
