/*
 * Records one stream into a single file through an FFMuxer, counting the payload bytes it writes.
 * init must run first: it opens the muxer once and adds the video track, then the audio track.
 * Each writeAudio or writeVideo call first lets the superclass see the task, then maps the task's
 * time through timeHelper and writes only tasks given a time. close marks the writer destroyed and
 * closes the muxer.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.media.utils.Timescale;

import java.io.IOException;

/**
 * Writes the stream's audio as it comes, and H.264 video, into the container that FFmpeg picks
 * for the file's extension.
 */
public class FileFFOutputWriter extends AbstractOutputWriter {

    private final CodecFormat audioCodec;
    private final FileRecordConfig fileRecordConfig;
    /**
     * Set to null by init when video is ignored, so it is read again only on the next init.
     */
    private VideoConfig videoConfig;
    private String filePath;
    private FFMuxer muxer;
    /**
     * Becomes true in close before the muxer closes, so it stays true even when closing fails.
     */
    private boolean destroyed;
    /**
     * Sum of the audio data lengths and video frame sizes written, not the size of the file.
     */
    private long recordSize;

    public FileFFOutputWriter(String filePath, CodecFormat audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig) {
        super(Timescale.SAMPLES);
        this.filePath = filePath;
        this.audioCodec = audioCodec;
        this.videoConfig = videoConfig;
        this.fileRecordConfig = fileRecordConfig;
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public synchronized void init(boolean ignoreVideoStream) throws FFInitException {
        // This runs even when the muxer already exists, but tracks are added only on the first
        // call, so a later call does not remove a video track.
        if (ignoreVideoStream) {
            videoConfig = null;
        }
        if (muxer == null) {
            try {
                muxer = new FFMuxer(null, filePath, null);
            } catch (IOException e) {
                throw new FFInitException(e);
            }
            if (videoConfig != null) {
                muxer.addVideo(videoConfig.getWidth(), videoConfig.getHeight());
            }
            if (audioCodec != null) {
                muxer.addAudio(audioCodec.getName(), audioCodec.getSampleRate(), audioCodec.getChannels(), null);
            }
        }
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);
        long time = timeHelper.convertAudioTime(task.getTimeInMS());
        // A converted time of -1 skips the task: nothing is written and recordSize is unchanged.
        if (time != -1) {
            recordSize += task.getData().length;
            try {
                muxer.writeAudio(new AudioChunk(task.getCodec(), task.getData(), TimeUtils.toSamples(time, audioCodec.getSampleRate()), time), null);
            } catch (IOException e) {
                throw new WriteException(e);
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        MediaFrame frame = task.getFrame();
        long time = timeHelper.convertVideoTime(task.getTimeInMS());
        if (time != -1) {
            recordSize += frame.getSize();
            // Moves the 90 kHz timestamp back by the interval that the sync time moves, so both
            // stay matched. For example, a sync time of 5000 ms mapped to 2000 ms shifts the
            // timestamp by 3000 ms converted at 90000.
            frame.setTimestamp(frame.getTimestamp() - TimeUtils.toSamples(frame.getSyncTime() - time, 90000));
            frame.setSyncTime(time);
            try {
                muxer.writeVideo((H264Frame) frame, null);
            } catch (IOException e) {
                throw new WriteException(e);
            }
        }
    }

    @Override
    public synchronized void close() {
        destroyed = true;
        if (muxer != null) {
            try {
                muxer.close();
            } catch (IOException e) {
                throw new WriteException(e);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public Long getDuration() {
        // Returns 0 until init has opened the muxer.
        return muxer == null ? 0L : muxer.getDuration();
    }

    @Override
    public Long getRecordSize() {
        return recordSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getCreationModificationTime() {
        return muxer.getCreationModificationTime();
    }
}
