package com.norvanix.media.output.ffmpeg;

import java.util.List;

/**
 * The sink of queued writer tasks: {@link CommonFileRecorderThreadManager} hands it its tasks in
 * order on a worker thread and reports how many are still queued.
 */
public interface OutputTaskWriter {

    void writeAudio(AudioWriterTask task) throws WriteException;

    void writeVideo(VideoWriterTask task) throws WriteException;

    /**
     * The streams whose tasks this writer takes; a task's stream is the first.
     */
    List<String> getStreamsNames();

    boolean isDestroyed();

    void updateWriterQueueSize(int queueSize);
}
