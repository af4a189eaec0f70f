/*
 * Records one stream into a series of files, each written by an IFileOutputWriter.
 * requestStartNewRecord prepares the next writer. init makes it the current writer when a video
 * key frame arrives, or at once when there is no video. writeAudio and writeVideo feed the current
 * writer and ask for the next file whenever FileRecordRotation reports that the current one needs
 * rotating. When an audio buffer exists, audio is held back and released by writeVideo, so each
 * file starts in step with a key frame. close runs as a repeating scheduled task that finishes
 * only once the queue size reported through updateWriterQueueSize is zero.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.concurrent.Scheduler;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.utils.TimestampShifter;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.config.Dirs;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.CommandExecutor;
import com.norvanix.util.ShellUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRecorder implements OutputTaskWriter {
    private static Logger log = LoggerFactory.getLogger("FileRecorder");
    private static final long START_FROM = 1000;
    private final boolean recordH264ToTs = Settings.RECORD_H264_TO_TS.getValue();
    /**
     * The same shifter instance is passed to every writer that requestStartNewRecord creates, so
     * timestamp shifting carries on across rotated files.
     */
    private final TimestampShifter tsShifter = new TimestampShifter(START_FROM);

    private FileRecordRotation fileRecordRotation;

    private IFileRecordHelper fileRecordHelper;
    /**
     * True while a prepared nextWriter waits for a video key frame; in this state init only
     * requests a key frame and returns.
     */
    private boolean waitKeyFrameForNewRecord = false;
    /**
     * Volatile because updateWriterQueueSize writes it without the lock, while the scheduled close
     * task reads it on another thread.
     */
    private volatile int writerQueueSize = 0;

    private CodecFormat audioCodec;
    private VideoConfig videoConfig;

    private IFileOutputWriter currentWriter;
    private IFileOutputWriter nextWriter;

    /**
     * These three lists grow together in closeCurrentWriter, so index i in each describes the same
     * closed file.
     */
    private final List<String> recordedFiles = new LinkedList<>();
    private final List<Long> recordedFilesDurationInMs = new LinkedList<>();
    private final List<Long> recordedCreationModificationTimes = new LinkedList<>();

    private String currentFilePath;
    /**
     * Created only when RECORD_AUDIO_BUFFER_MAX_SIZE is at least 1 and there is video; audio-only
     * recorders write audio straight through.
     */
    private FileRecordAudioBuffer buffer;
    /**
     * Zero means unset; setKeyFrameSyncTimeAndClearBuffer only changes it when a buffer exists.
     */
    private long keyFrameSyncTime = 0;
    private ScheduledFuture closeFuture;

    /**
     * Shared by all recorders: incremented when a writer becomes current in init and decremented
     * when it is closed.
     */
    public static AtomicInteger recordStreamsCount = new AtomicInteger();

    public FileRecorder(IFileRecordHelper fileRecordHelper, CodecFormat audioCodec, CodecFormat videoCodec) {
        this(fileRecordHelper, audioCodec, videoCodec, new FileRecordConfig());
    }

    /**
     * Ends by calling requestStartNewRecord, so a video recorder leaves construction with only a
     * nextWriter and waits for a key frame. An audio-only recorder opens its first file here. This
     * can throw WriteException if the temp directory is not writable.
     */
    public FileRecorder(IFileRecordHelper fileRecordHelper, CodecFormat audioCodec, CodecFormat videoCodec, FileRecordConfig fileRecordConfig) {
        this.fileRecordHelper = fileRecordHelper;
        this.audioCodec = audioCodec;
        if (videoCodec != null) {
            videoConfig = new VideoConfig(videoCodec);
        }
        this.fileRecordRotation = new FileRecordRotation(fileRecordHelper);
        int bufferVolume = Settings.RECORD_AUDIO_BUFFER_MAX_SIZE.getValue();
        if (bufferVolume >= 1 && videoConfig != null) {
            buffer = new FileRecordAudioBuffer(bufferVolume);
        }
        requestStartNewRecord(fileRecordConfig);
    }

    public synchronized void init() throws FFInitException {
        init(false);
    }

    /**
     * Promotes nextWriter to currentWriter, first closing any writer still current, and opens it;
     * forceAudioOnly is passed on so the writer drops its video stream. Without a prepared writer
     * it does nothing.
     */
    public synchronized void init(boolean forceAudioOnly) throws FFInitException {
        if (nextWriter == null) return;
        if (waitKeyFrameForNewRecord) {
            fileRecordHelper.requestKeyFrame();
            return;
        }
        if (currentWriter != null) closeCurrentWriter();
        currentWriter = nextWriter;
        // The path is rebuilt from the template at promotion time and pushed into the writer,
        // replacing the one used when the writer was created.
        currentFilePath = constructFilePath(currentWriter.getFileRecordConfig().getFileTemplate());
        currentWriter.updateFilePath(currentFilePath);

        nextWriter = null;
        waitKeyFrameForNewRecord = false;
        recordStreamsCount.incrementAndGet();
        currentWriter.init(forceAudioOnly);
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        if (currentWriter == null) {
            if (log.isDebugEnabled()) {
                log.debug("Please init recorder for record " + task);
            }
            return;
        }

        if (buffer != null) {
            buffer.add(task);
        } else {
            currentWriter.writeAudio(task);
            //check rotation
            if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
                requestStartNewRecord(currentWriter.getFileRecordConfig());
            }
        }
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        long currentTimestamp = task.getTimeInMS();
        startNewRecordOnKeyFrame(task);
        if (currentWriter == null) {
            if (log.isDebugEnabled()) {
                log.debug("Please init recorder for record " + task);
            }
            return;
        }

        if (keyFrameSyncTime == 0) {
            setKeyFrameSyncTimeAndClearBuffer(currentTimestamp);
        }

        if (buffer != null) {
            AudioWriterTask packet = null;
            // Hands the writer every buffered audio task that buffer.next releases for this video
            // timestamp, before the video frame itself, until it returns null.
            while ((packet = buffer.next(currentTimestamp)) != null) {
                currentWriter.writeAudio(packet);
            }
        }

        // write current video task
        currentWriter.writeVideo(task);
        //check rotation
        if (!waitKeyFrameForNewRecord && fileRecordRotation.needRotation(currentWriter)) {
            requestStartNewRecord(currentWriter.getFileRecordConfig());
        }
    }

    /**
     * The flag is cleared before reInit because init would otherwise only request another key
     * frame and return.
     */
    private void startNewRecordOnKeyFrame(VideoWriterTask task) {
        if (waitKeyFrameForNewRecord && FrameType.videoFrameKey.equals(task.getFrame().getType())) {
            setKeyFrameSyncTimeAndClearBuffer(task.getTimeInMS());
            waitKeyFrameForNewRecord = false;
            reInit();
        }
    }

    /**
     * A null config falls back to a default FileRecordConfig. The file extension produced from the
     * template decides which writer type createWriter builds. With video, the switch is deferred
     * until a key frame; without video, it happens at once through reInit.
     */
    public synchronized void requestStartNewRecord(FileRecordConfig fileRecordConfig) {
        if (fileRecordConfig == null) {
            fileRecordConfig = new FileRecordConfig();
        }
        currentFilePath = constructFilePath(fileRecordConfig.getFileTemplate());
        fileRecordRotation.addRotationIndex(fileRecordConfig.getFileTemplate());
        nextWriter = IFileOutputWriter.createWriter(currentFilePath, audioCodec, videoConfig, fileRecordConfig, tsShifter);
        File parent = new File(currentFilePath).getParentFile();
        parent.mkdirs();
        if (!parent.canWrite()) {
            throw new WriteException(new FileNotFoundException(currentFilePath));
        }
        if (videoConfig != null) {
            fileRecordHelper.requestKeyFrame();
            waitKeyFrameForNewRecord = true;
        } else {
            reInit();
        }

    }

    @Override
    public List<String> getStreamsNames() {
        return Collections.singletonList(fileRecordHelper.getStream().getName());
    }

    /**
     * Only acts with a buffer: it stores the key frame time and drops audio queued before it, so
     * the new file does not start with audio older than its first picture.
     */
    private void setKeyFrameSyncTimeAndClearBuffer(long lastTimestamp) {
        if (buffer != null) {
            keyFrameSyncTime = lastTimestamp;
            buffer.removeAudioBeforeKframe(keyFrameSyncTime);
        }
    }

    /**
     * Closes the current writer, then promotes the next one. FFInitException is rethrown as
     * WriteException, which callers such as requestStartNewRecord do not declare.
     */
    public synchronized void reInit() {
        closeCurrentWriter();
        try {
            init();
        } catch (FFInitException e) {
            throw new WriteException(e);
        }
    }

    public synchronized void stopRecording() {
        close();
    }

    /**
     * Schedules a repeating task with no initial delay. Each run takes the lock and checks whether
     * the writer queue has drained; only then does it close both writers, unregister from the
     * thread manager and cancel itself, so pending tasks are written first.
     */
    public synchronized void close() {
        closeFuture = Scheduler.schedule(() -> {
            synchronized (this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();

                    CommonFileRecorderThreadManager.getInstance().removeWriterIfExist(this);
                    closeFuture.cancel(true);
                }
            }
        }, 0, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    /**
     * Works like close, but after the writers are closed it shuts down the shared scheduler, sends
     * the recorded file lists to the callback when one exists, and ends the whole process with
     * System.exit(0).
     */
    public synchronized void closeWithShutdownService(IRecordCallback callback, RecordReport report) {
        closeFuture = Scheduler.schedule(() -> {
            synchronized (this) {
                if (writerQueueSize == 0) {
                    if (buffer != null) {
                        buffer.clear();
                    }
                    closeCurrentWriter();
                    closeNextWriter();

                    closeFuture.cancel(true);
                    Scheduler.executor.shutdown();
                    if (callback != null) {
                        report.setParams(this.recordedFiles, this.recordedFilesDurationInMs, this.recordedCreationModificationTimes);
                        callback.onRecordComplete(report);
                    } else {
                        log.warn("Error while sending POST callback, when offlineMixer closed. Callback object not formed.");
                    }
                    System.exit(0);
                }
            }
        }, 0, Settings.RECORD_CLOSE_SCHEDULING_PERIOD.getValue());
    }

    @Override
    public synchronized boolean isDestroyed() {
        return currentWriter == null && nextWriter == null;
    }

    /**
     * Closing moves the file through FileRecordRotation.rotate, and the name it returns is what
     * gets recorded and passed to the hook script. Any exception is logged; the counter is still
     * decremented and currentWriter cleared, so a failed close never leaves the writer current.
     */
    private void closeCurrentWriter() {
        if (currentWriter != null) {
            try {
                currentWriter.close();
                String fileName = fileRecordRotation.rotate(currentWriter, fileRecordHelper.getRecordDir());
                recordedFiles.add(fileName);
                recordedFilesDurationInMs.add(currentWriter.getDuration());
                recordedCreationModificationTimes.add(currentWriter.getCreationModificationTime());
                executeRecordHookScript(fileName);
            } catch (Exception e) {
                log.error("Failed to close writer " + currentWriter.getFilePath(), e);
            }
            recordStreamsCount.decrementAndGet();
            currentWriter = null;
        }
    }

    /**
     * Skipped when ON_RECORD_HOOK_SCRIPT is null or empty. The script path is resolved against the
     * bin directory, and the stream name and file name are shell-quoted as its two arguments.
     */
    private void executeRecordHookScript(String fileName) {
        String recordHookScript = Settings.ON_RECORD_HOOK_SCRIPT.getValue();
        if (Strings.isNullOrEmpty(recordHookScript)) {
            return;
        }
        try {
            String command = Config.getFullPath(recordHookScript, Dirs.bin.toString()) +
                    " " + ShellUtils.quote(fileRecordHelper.getStream().getName()) +
                    " " + ShellUtils.quote(fileName);
            CommandExecutor.execute(command);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

    }

    private void closeNextWriter() {
        if (nextWriter != null) {
            nextWriter.close();
            nextWriter = null;
        }
    }

    /**
     * Creates the temp directory if needed and places the record name built from the template
     * inside it.
     */
    private String constructFilePath(String fileTemplate) {
        File tmpDir = new File(Config.getFullPath(Settings.RECORD_TMP_DIR.getValue()));
        tmpDir.mkdirs();
        return Paths.get(tmpDir.getAbsolutePath(),
                fileRecordHelper.constructRecordName(fileTemplate, recordH264ToTs)).toString();
    }

    /**
     * Waits up to RECORD_STOP_TIMEOUT seconds for the close task. A CancellationException means
     * the task cancelled itself after closing the writers, which is the expected way out. Other
     * exceptions are only logged, and the list is returned as it stands.
     */
    public List<String> getRecordedFiles() {
        try {
            //waiting for closing writer
            closeFuture.get(Settings.RECORD_STOP_TIMEOUT.getValue(), TimeUnit.SECONDS);
        } catch (CancellationException e) {
            if (log.isDebugEnabled()) {
                log.debug("CloseFuture is canceled, writer closed");
            }
        } catch (Exception e) {
            log.warn("Exception while closing writer: ", e);
        }

        return recordedFiles;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public FileRecordConfig getFileRecordConfig() {
        // A fresh default config is returned when no writer is current.
        return currentWriter != null ? currentWriter.getFileRecordConfig() : new FileRecordConfig();
    }

    public String getCurrentFileName() {
        // Keeps the text after the last '/': "/tmp/rec/a.mp4" gives "a.mp4", and a path without
        // '/' is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
        return currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
    }

    public synchronized boolean isRecording() {
        return currentWriter != null && !currentWriter.isDestroyed();
    }

    @Override
    public void updateWriterQueueSize(int queueSize) {
        this.writerQueueSize = queueSize;
    }

    @Override
    public String toString() {
        return "FileRecorder{" +
                "audioCodec=" + audioCodec +
                ", videoConfig=" + videoConfig +
                ", currentFilePath='" + currentFilePath + '\'' +
                '}';
    }
}
