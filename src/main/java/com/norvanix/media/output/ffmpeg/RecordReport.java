/*
 * Carries a finished recording's result: fixed identifiers from the constructor, plus the file
 * list, durations and creation times, which are added later through setParams.
 */
package com.norvanix.media.output.ffmpeg;

import java.util.List;

/**
 * What a finished recording reports to its callback.
 */
public class RecordReport {

    private final long diagnosticCode;
    private final long taskId;
    private final String mediaFilePath;
    private final String tag;
    /**
     * null until setParams is called, as are the two lists below.
     */
    private List<String> files;
    private List<Long> durationsMs;
    private List<Long> creationModificationTimes;

    public RecordReport(long diagnosticCode, long taskId, String mediaFilePath, String tag) {
        this.diagnosticCode = diagnosticCode;
        this.taskId = taskId;
        this.mediaFilePath = mediaFilePath;
        this.tag = tag;
    }

    public long getDiagnosticCode() {
        return diagnosticCode;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The recorded files with their durations and creation times (ms).
     */
    public void setParams(List<String> files, List<Long> durationsMs, List<Long> creationModificationTimes) {
        // The given lists are stored, not copied, so later changes to them show through the
        // getters.
        this.files = files;
        this.durationsMs = durationsMs;
        this.creationModificationTimes = creationModificationTimes;
    }

    public List<String> getFiles() {
        return files;
    }

    public List<Long> getDurationsMs() {
        return durationsMs;
    }

    public List<Long> getCreationModificationTimes() {
        return creationModificationTimes;
    }
}
