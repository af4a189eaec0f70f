/*
 * Records a media session by acting as both the FileRecorder's helper and a frame listener on the
 * session. start() makes the recorder and registers the listener. onFrame then queues each wanted
 * frame as a writer task on the shared CommonFileRecorderThreadManager, with the recorder as its
 * writer. The recorder calls back for names, the directory, key frames and rotation numbers.
 * stop(), also reached through onStop, unregisters the listener and stops the recorder once.
 */
package com.norvanix.media.record;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThreadManager;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFileRecordHelper;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.rtp.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.config.Config;
import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * Records a media session's stream: the helper of its {@link FileRecorder}, and the listener that
 * queues the stream's frames for it. Files are named after the template with the number of the
 * file from the second on, .mp4 (.ts when asked) with H.264, .webm for Opus without video.
 */
public class RecordSource implements IFileRecordHelper, FrameListener {

    private final MediaSession session;
    private final String recordDir;
    private final CodecFormat videoCodec = new VideoCodec();
    private FileRecorder recorder;
    private boolean video;
    private boolean audio;
    private boolean stopped;
    private int rotationIndex;

    public RecordSource(MediaSession session, String recordDir) {
        this.session = session;
        this.recordDir = recordDir;
    }

    /**
     * Starts recording the session's frames from its next key frame, into files of the template
     * (null: the default).
     */
    public synchronized FileRecorder start(String fileTemplate) {
        FileRecordConfig config = new FileRecordConfig();
        if (fileTemplate != null) {
            config.setFileTemplate(fileTemplate);
        }
        // The tracks are fixed here: frames of a kind not chosen at start are ignored for the
        // whole recording.
        video = session.getSps() != null || session.getMediaClient().hasVideo();
        audio = session.getAudioCodec() != null;
        // The recorder gets no video codec when the session has no video.
        recorder = new FileRecorder(this, session.getAudioCodec(), video ? videoCodec : null, config);
        // The listener is added only after the recorder exists, so onFrame never queues a task
        // with a null recorder.
        session.addListener(this);
        return recorder;
    }

    /**
     * Stops the recording; its last file is finished once the queued frames are written.
     */
    public synchronized void stop() {
        // stop and onStop can both arrive; the guard stops the recorder once.
        if (!stopped) {
            stopped = true;
            session.removeListener(this);
            recorder.stopRecording();
        }
    }

    public FileRecorder getRecorder() {
        return recorder;
    }

    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        if (frame instanceof H264Frame && video) {
            // Key frames get the session's SPS and PPS when they lack them, so a file can start at
            // any key frame.
            CommonFileRecorderThreadManager.getInstance().addTask(new VideoWriterTask(recorder, videoCodec, session.withParameterSets((H264Frame) frame)));
        } else if (frame instanceof AudioFrame && audio) {
            AudioFrame audioFrame = (AudioFrame) frame;
            CommonFileRecorderThreadManager.getInstance().addTask(new AudioWriterTask(recorder,
                    new AudioChunk(audioFrame.getCodec(), audioFrame.getData(false), audioFrame.getSyncTime(), audioFrame.getSequence())));
        }
    }

    @Override
    public void onStop(MediaSession session) {
        stop();
    }

    @Override
    public void requestKeyFrame() {
        VideoSession videoSession = session.getVideoSession();
        if (videoSession != null) {
            // A PLI asks the sender for a new key frame; nothing is sent without a video session.
            videoSession.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
    }

    @Override
    public Stream getStream() {
        return session.getStream();
    }

    @Override
    public String getRecordDir() {
        return Config.getFullPath(recordDir);
    }

    @Override
    public String constructRecordName(String fileTemplate, boolean recordH264ToTs) {
        // The template "{streamName}-{mediaSessionId}" with the stream "cam 1" and the session
        // "ab12" gives "cam_1-ab12". Each character outside letters, digits, '_', '.' and '-'
        // becomes '_'. A rotation index of 2 adds "-1"; an index of 0 or 1 adds nothing.
        String name = fileTemplate.replace("{streamName}", getStream().getName()).replace("{mediaSessionId}", session.getId())
                .replaceAll("[^\\w.-]", "_") + (rotationIndex > 1 ? "-" + (rotationIndex - 1) : "");
        CodecFormat audioCodec = session.getAudioCodec();
        if (video) {
            return name + (recordH264ToTs ? ".ts" : ".mp4");
        }
        // Audio-only Opus goes to .webm; any other audio-only recording goes to .mp4.
        return name + (audioCodec != null && "opus".equalsIgnoreCase(audioCodec.getName()) ? ".webm" : ".mp4");
    }

    @Override
    public void setRotationIndex(int index) {
        rotationIndex = index;
    }
}
