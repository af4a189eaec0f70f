/*
 * Common contract for the writers that turn audio and video tasks into a recording file, with
 * factory methods that pick the implementation. The multi-stream operations and
 * getCreationModificationTime have default bodies that throw, so only writers that override them
 * support them.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.webm.WebmFileOutputWriter;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.utils.TimestampShifter;
import com.norvanix.sdk.setting.Settings;

public interface IFileOutputWriter {
    /**
     * The extension decides: ".mp4" and ".ts" go to JavaFileOutputWriter, which is the only one
     * given the TimestampShifter. ".webm" goes to WebmFileOutputWriter when
     * WEBM_JAVA_WRITER_ENABLE is on and the audio is absent, vorbis or opus, compared ignoring
     * case. Everything else goes to FileFFOutputWriter; for example "a.webm" with AAC audio ends
     * there.
     */
    static IFileOutputWriter createWriter(
            String filePath,
            CodecFormat audioCodec,
            VideoConfig videoConfig,
            FileRecordConfig fileRecordConfig,
            final TimestampShifter tsShifter) {
        if (filePath.endsWith(".mp4") || filePath.endsWith(".ts")) {
            return new JavaFileOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig, tsShifter);
        }
        boolean isWebmAudioRecordedAtTheMoment = audioCodec == null ||
                audioCodec.getName().equalsIgnoreCase("vorbis") ||
                audioCodec.getName().equalsIgnoreCase("opus");

        if (Settings.WEBM_JAVA_WRITER_ENABLE.getValue() &&
                filePath.endsWith(".webm") &&
                isWebmAudioRecordedAtTheMoment) {
            return new WebmFileOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
        }
        return new FileFFOutputWriter(filePath, audioCodec, videoConfig, fileRecordConfig);
    }

    /**
     * Builds the writer that supports addStream and removeStream, keyed by a file name prefix
     * instead of a full path.
     */
    static IFileOutputWriter createMultipleWriter(String fileNamePrefix, FileRecordConfig fileRecordConfig) {
        return new JavaMultipleFileOutputWriter(fileNamePrefix, fileRecordConfig);
    }

    FileRecordConfig getFileRecordConfig();

    void updateFilePath(String filePath);

    void init(boolean ignoreVideoStream) throws FFInitException;

    void writeAudio(AudioWriterTask audioTask) throws WriteException;

    void writeVideo(VideoWriterTask videoTask) throws WriteException;

    /**
     * These stream-level operations throw unless a writer overrides them; single-file writers are
     * driven without them.
     */
    default void addStream(String streamName) {
        throw new RuntimeException("addStream not supported");
    }

    default void removeStream(String streamName) {
        throw new RuntimeException("removeStream not supported");
    }

    default void savePauseTimeInMS(long ms, String streamName) {
        throw new RuntimeException("savePauseTimeInMS not supported");
    }

    default void saveStartMediaTime(String streamName) {
        throw new RuntimeException("saveStartMediaTime not supported");
    }

    void close();

    boolean isDestroyed();

    Long getDeltaTime();

    Long getRecordTimestamp();

    Long getDuration();

    Long getRecordSize();

    String getFilePath();

    Long getStartTimeMillis();

    /**
     * FileRecorder.closeCurrentWriter calls this for every closed file, so a writer without its
     * own implementation throws there.
     */
    default long getCreationModificationTime() {
        throw new RuntimeException("getCreationModificationTime not supported");
    }
}
