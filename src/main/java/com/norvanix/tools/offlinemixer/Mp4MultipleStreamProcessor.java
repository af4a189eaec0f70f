package com.norvanix.tools.offlinemixer;

import com.norvanix.media.output.ffmpeg.RecordReport;

/**
 * Mixes the streams of a multi-track MP4 into one file. The mixing itself comes with the offline
 * mixer's issue; until then the processor refuses to run.
 */
public class Mp4MultipleStreamProcessor {

    public Mp4MultipleStreamProcessor(OfflineMixerAgentFilter config, String mediaFilePath, OfflineMixerCallback callback,
                                      RecordReport report, boolean exitOnFinish) {
    }

    public static String getTracksInfoInString(String mediaFilePath) {
        throw new UnsupportedOperationException("Track info is not available yet");
    }

    public void process() {
        throw new UnsupportedOperationException("Offline mixing is not available yet");
    }

    public void processWithThreads() {
        process();
    }
}
