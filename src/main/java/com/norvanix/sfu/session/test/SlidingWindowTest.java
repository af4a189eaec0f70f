/*
 * Fills a 60-second sliding window with one constant value and checks lookups inside and beyond
 * it.
 */
package com.norvanix.sfu.session.test;

import com.norvanix.media.handler.SlidingWindow;

import org.junit.Assert;
import org.junit.Test;

public class SlidingWindowTest {

    @Test
    public void testSlidingWindowLookup() {
        int sizeInSeconds = 60;
        SlidingWindow slidingWindow = new SlidingWindow(sizeInSeconds);
        long value = 500L;
        // One sample per millisecond from 1000 to 60,999 ms gives 60,000 entries, exactly the
        // window size.
        for (int timeMs = 1000; timeMs < sizeInSeconds * 1000 + 1000; timeMs++ ) {
            slidingWindow.add(value, timeMs);
        }

        Assert.assertEquals(value, slidingWindow.get(sizeInSeconds * 1000 + 1000));
        //No data available
        Assert.assertEquals(0L, slidingWindow.get((sizeInSeconds * 2) * 1000 + 1000));
    }
}
