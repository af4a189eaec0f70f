package com.norvanix.media.handler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Values by time over a window of a fixed length.
 */
public class SlidingWindow {
    private final long size;
    private final Deque<long[]> samples = new ArrayDeque<>();

    public SlidingWindow(int sizeSeconds) {
        size = sizeSeconds * 1000L;
    }

    public synchronized void add(long value, long timeMs) {
        samples.addLast(new long[] {timeMs, value});
        while (samples.getFirst()[0] <= timeMs - size) {
            samples.removeFirst();
        }
    }

    /**
     * The average of the values added within the window that ends at timeMs, 0 if there are none.
     */
    public synchronized long get(long timeMs) {
        long sum = 0;
        long count = 0;
        for (long[] sample : samples) {
            if (sample[0] > timeMs - size && sample[0] <= timeMs) {
                sum += sample[1];
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }
}
