package com.norvanix.media.output.ffmpeg;

/**
 * What a finished recording reports to its callback.
 */
public class RecordReport {

    private final long diagnosticCode;
    private final long taskId;
    private final String mediaFilePath;
    private final String tag;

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
}
