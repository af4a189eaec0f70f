package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.utils.Timescale;
import com.norvanix.sdk.setting.Settings;

/**
 * A file writer's timing: the file starts at the time (ms) of the first task written, and
 * {@link #timeHelper} makes each task's time relative to it.
 */
public abstract class AbstractOutputWriter implements IFileOutputWriter {

    protected final TimeHelper timeHelper = new TimeHelper();
    private Long startTimeMillis;

    /**
     * The timescale is the units the subclass writes timestamps in.
     */
    protected AbstractOutputWriter(Timescale timescale) {
    }

    /**
     * The audio codec of recorded files: AAC of RECORD_AUDIO_CODEC_SAMPLE_RATE and _CHANNELS.
     */
    protected CodecFormat getEncodingAudioCodec() {
        return AACFactory.create(new AudioSettings(Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(), 0));
    }

    @Override
    public void writeAudio(AudioWriterTask task) throws WriteException {
        written(task);
    }

    @Override
    public void writeVideo(VideoWriterTask task) throws WriteException {
        written(task);
    }

    private void written(WriterTask task) {
        if (startTimeMillis == null) {
            startTimeMillis = System.currentTimeMillis();
            timeHelper.start = task.getTimeInMS();
        }
        timeHelper.last = Math.max(timeHelper.last, task.getTimeInMS());
    }

    /**
     * The ms from the first task written to the latest.
     */
    @Override
    public Long getDeltaTime() {
        return startTimeMillis == null ? 0L : timeHelper.last - timeHelper.start;
    }

    /**
     * The time (ms) of the first task written, null before.
     */
    @Override
    public Long getRecordTimestamp() {
        return startTimeMillis == null ? null : timeHelper.start;
    }

    /**
     * The wall clock time of the first task written, null before.
     */
    @Override
    public Long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Makes a task's time relative to the file's start; -1 (drop) for a time before the start or
     * before the last one of its kind.
     */
    protected static class TimeHelper {

        private long start;
        private long last = Long.MIN_VALUE;
        private long lastAudio;
        private long lastVideo;

        public long convertAudioTime(long timeMs) {
            long time = convert(timeMs, lastAudio);
            lastAudio = Math.max(lastAudio, time);
            return time;
        }

        public long convertVideoTime(long timeMs) {
            long time = convert(timeMs, lastVideo);
            lastVideo = Math.max(lastVideo, time);
            return time;
        }

        private long convert(long timeMs, long lastOfKind) {
            long time = timeMs - start;
            return time < lastOfKind ? -1 : time;
        }

        public String printLog(long timeMs, String kind) {
            return "(" + kind + ") timecode " + timeMs + ", start " + start;
        }
    }
}
