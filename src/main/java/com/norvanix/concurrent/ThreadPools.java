package com.norvanix.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread pools of the server.
 */
public class ThreadPools {

    /**
     * A cached pool whose threads are named after the pool.
     */
    public static ExecutorService create(String name) {
        return Executors.newCachedThreadPool(threadFactory(name, false));
    }

    public static ThreadFactory threadFactory(String name, boolean daemon) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        };
    }
}
