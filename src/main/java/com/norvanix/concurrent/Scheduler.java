/*
 * Shares one two-thread pool of daemon threads named Scheduler-N, so pending tasks never keep the
 * JVM running; both methods take milliseconds.
 */
package com.norvanix.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The server's shared timer, delays and periods in milliseconds.
 */
public class Scheduler {

    public static final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(2, ThreadPools.threadFactory("Scheduler", true));

    public static ScheduledFuture<?> schedule(Runnable task, long delay) {
        return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Fixed-rate runs never overlap: a slow run delays the next one, and a run that throws cancels
     * all later runs.
     */
    public static ScheduledFuture<?> schedule(Runnable task, long delay, long period) {
        return executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
    }
}
