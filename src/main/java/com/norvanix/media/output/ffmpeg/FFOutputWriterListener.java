package com.norvanix.media.output.ffmpeg;

/**
 * Told how a stream writer starts and fails.
 */
public interface FFOutputWriterListener {

    void initFailed(FFInitException e);

    void writeFailed(WriteException e);

    void started();
}
