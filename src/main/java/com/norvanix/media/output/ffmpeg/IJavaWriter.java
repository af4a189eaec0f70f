/*
 * Low-level container writer that receives encoded audio chunks and H264 frames, each tagged with
 * a stream name. JavaFileOutputWriter uses it through Mp4Writer or TsWriter and passes null as the
 * stream name. The multi-stream and timing methods throw by default.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;

import java.io.IOException;

public interface IJavaWriter {
    long getDuration();

    /**
     * Adding a stream takes its start PTS and duration; writers that are not multi-stream reject
     * it.
     */
    default void addStream(long startPts, long duration, String streamName) {
        throw new RuntimeException("addStream not supported");
    }

    default void removeStream(String streamName) {
        throw new RuntimeException("removeStream not supported");
    }

    void writeAudio(AudioChunk audioChunk, String streamName) throws IOException;

    void writeVideo(H264Frame frame, String streamName) throws IOException;

    void close() throws IOException;

    default long getCreationModificationTime() {
        throw new RuntimeException("getCreationModificationTime not supported");
    }

    default void saveStartMediaTime(String streamName) {
        throw new RuntimeException("saveStartMediaTime not supported");
    }

    default void savePauseTimeInMS(long ms, String streamName) {
        throw new RuntimeException("savePauseTimeInMS not supported");
    }
}
