package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.CodecFormat;

/**
 * A frame or audio chunk on its way to a writer, with its time in ms on the stream's clock.
 */
public abstract class WriterTask {

    private final OutputTaskWriter writer;

    protected WriterTask(OutputTaskWriter writer) {
        this.writer = writer;
    }

    /**
     * The writer the task is queued for; null for a task written directly.
     */
    public OutputTaskWriter getWriter() {
        return writer;
    }

    public abstract long getTimeInMS();

    public abstract CodecFormat getCodec();

    /**
     * Hands the task to its writer.
     */
    public abstract void write() throws WriteException;
}
