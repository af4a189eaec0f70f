/*
 * Runs every recorder's writer tasks on a fixed set of single-thread executors. addTask picks the
 * executor from the writer's hash code, so one writer's tasks run in the order they were queued. A
 * per-writer counter goes up when a task is queued and down after it runs, and each new value is
 * reported to the writer.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.concurrent.ThreadPools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the tasks of all recorders on a few threads, each writer's in order on one of them, and
 * tells each writer how many of its tasks are queued.
 */
public class CommonFileRecorderThreadManager {

    private static final Logger log = LoggerFactory.getLogger(CommonFileRecorderThreadManager.class);
    private static final CommonFileRecorderThreadManager instance = new CommonFileRecorderThreadManager();

    /**
     * At least two threads, otherwise one per processor: a 1-core machine gets 2, an 8-core one 8.
     */
    private final ExecutorService[] threads = new ExecutorService[Math.max(2, Runtime.getRuntime().availableProcessors())];
    private final Map<OutputTaskWriter, AtomicInteger> queues = new ConcurrentHashMap<>();

    private CommonFileRecorderThreadManager() {
        for (int i = 0; i < threads.length; i++) {
            threads[i] = Executors.newSingleThreadExecutor(ThreadPools.threadFactory("FileRecorder" + i, true));
        }
    }

    public static CommonFileRecorderThreadManager getInstance() {
        return instance;
    }

    /**
     * Queues the task for its writer.
     */
    public void addTask(WriterTask task) {
        OutputTaskWriter writer = task.getWriter();
        AtomicInteger queue = queues.computeIfAbsent(writer, w -> new AtomicInteger());
        update(writer, queue, 1);
        // floorMod keeps the index in range for negative hash codes: with 4 threads, a hash of -3
        // maps to 1.
        threads[Math.floorMod(writer.hashCode(), threads.length)].execute(() -> {
            try {
                // A destroyed writer's tasks are skipped but still counted down.
                if (!writer.isDestroyed()) {
                    task.write();
                }
            } catch (RuntimeException e) {
                log.warn("Failed to write " + task, e);
            }
            update(writer, queue, -1);
        });
    }

    private static void update(OutputTaskWriter writer, AtomicInteger queue, int delta) {
        // Locking the counter makes each change and its report one step, so the writer sees the
        // sizes in the order they changed.
        synchronized (queue) {
            writer.updateWriterQueueSize(queue.addAndGet(delta));
        }
    }

    public void removeWriterIfExist(OutputTaskWriter writer) {
        // A task still queued keeps its own counter reference and reports to the removed counter;
        // a later addTask starts a new counter at zero.
        queues.remove(writer);
    }
}
