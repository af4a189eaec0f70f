/*
 * Both methods return a new ThreadPools cached pool of non-daemon threads named name-1, name-2.
 */
package com.norvanix.concurrent;

import java.util.concurrent.ExecutorService;

public class ExecutorFactory {

    public static ExecutorService newExecutor(String name) {
        return ThreadPools.create(name);
    }

    public static ExecutorService create(String name) {
        return newExecutor(name);
    }
}
