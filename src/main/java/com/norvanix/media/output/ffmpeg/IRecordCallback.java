package com.norvanix.media.output.ffmpeg;

/**
 * Told of a finished recording.
 */
public interface IRecordCallback {

    void onRecordComplete(RecordReport report);
}
