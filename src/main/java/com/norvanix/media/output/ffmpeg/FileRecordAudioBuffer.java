package com.norvanix.media.output.ffmpeg;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Audio held back until video reaches its time, at most maxSize tasks (the oldest are dropped).
 */
public class FileRecordAudioBuffer {

    private final int maxSize;
    private final Deque<AudioWriterTask> tasks = new ArrayDeque<>();

    public FileRecordAudioBuffer(int maxSize) {
        this.maxSize = maxSize;
    }

    public void add(AudioWriterTask task) {
        if (tasks.size() >= maxSize) {
            tasks.poll();
        }
        tasks.add(task);
    }

    /**
     * The oldest task not later than the video time, or null.
     */
    public AudioWriterTask next(long videoTimeMs) {
        AudioWriterTask task = tasks.peek();
        return task != null && task.getTimeInMS() <= videoTimeMs ? tasks.poll() : null;
    }

    public void removeAudioBeforeKframe(long timeMs) {
        tasks.removeIf(task -> task.getTimeInMS() < timeMs);
    }

    public void clear() {
        tasks.clear();
    }
}
