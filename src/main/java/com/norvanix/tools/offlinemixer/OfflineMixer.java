/*
 * Runs an audio/video mix on a simulated clock and records it to a file. The constructor builds a
 * MixerConfig from the filter, picks the audio codec, and turns off the MCU and multithreaded
 * options. It then creates the OfflineAVMixer around a mock client and the FileRecorder. Callers
 * register streams with addToMixer, feed decoded frames and audio chunks through onVideo and
 * onAudio, and advance time. They advance it either by calling produceOneStep or by running this
 * object as a thread until stopThread. shutdown or close releases the mixer, codecs and streams
 * before the recorder.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.record.RecordSource;
import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.mixer.IdleTimeoutListener;
import com.norvanix.media.mixing.audio.AudioCodecSelector;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMixer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("OfflineMixer");

    /**
     * Each successful mix moves the clock 50 ms; a step where the mixer is not ready moves it only
     * 5 ms. For example, three ready steps and two unready steps leave streamTime at 160.
     */
    private static final long MIXER_STEP_IN_MS = 50;
    private static final long MIXER_DELAY_STEP_IN_MS = 5;

    private final OfflineAVMixer mixer;
    private final MixerConfig mixerConfig;

    /**
     * A copy-on-write list lets closeResources iterate it while removeFromMixer deletes entries
     * during that same loop.
     */
    private final List<String> streams = new CopyOnWriteArrayList<>();

    private FileRecorder fileRecorder;

    private final CodecFormat audioOutputCodec;

    private final String mixerName;
    /**
     * Simulated stream time in milliseconds, starting at 0. Only produceOneStep advances it.
     */
    private final AtomicLong streamTime = new AtomicLong(0);

    /**
     * Codec passed to every VideoWriterTask; it is separate from the recorder's own video codec
     * and is closed in closeResources.
     */
    private final CodecFormat videoRecorderCodec = new VideoCodec();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The filter must be a MixerAgentFilter, or the cast throws ClassCastException. The config has
     * to exist before findCodec reads it. The chosen codec's sample rate and name are then written
     * back into the config, so the mixer built below uses the same values.
     */
    public OfflineMixer(AgentFilter mixerFilter, OfflineMixerCallback callback, RecordReport result, String mediaFilePath) {
        this.mixerName = createMixerName(mediaFilePath);
        this.mixerConfig = createConfig((MixerAgentFilter) mixerFilter);
        this.audioOutputCodec = AudioCodecSelector.findCodec(CodecFactory.create(null, true, StreamMode.STREAMING),mixerConfig);
        audioOutputCodec.setChannels(mixerConfig.getAudioMixerOutputChannels());
        mixerConfig.setAudioMixerOutputSampleRate(audioOutputCodec.getSampleRate());
        mixerConfig.setAudioMixerOutputCodec(audioOutputCodec.getName());
        // The check is strictly greater-than, so an idle value equal to the timeout does not
        // trigger it. When it fires, shutdown gets the callback and report given to this
        // constructor.
        IdleTimeoutListener idleTimeoutListener = (mixer, idle) -> {
            if (idle > mixerConfig.getMixerIdleTimeout()) {
                log.info("Shutdown mixer by idle timeout " + idle);
                shutdown(callback,result);
            }
        };

        // These flags are cleared before OfflineAVMixer is built, so the mixer is constructed with
        // MCU and multithreaded mixing and delivery off.
        mixerConfig.setMixerMcuAudio(false);
        mixerConfig.setMixerMcuVideo(false);
        mixerConfig.setMixerMcuMultithreadedMix(false);
        mixerConfig.setMixerMcuMultithreadedDelivery(false);

        this.mixer = new OfflineAVMixer(new MockMediaClient(mixerName), idleTimeoutListener, mixerConfig);
        createFileRecorder();
    }

    /**
     * Returns true only when it builds the recorder; once one exists it does nothing and returns
     * false.
     */
    private boolean createFileRecorder() {
        if(fileRecorder == null) {
            FileRecordConfig recordConfig = new FileRecordConfig();
            // The template is just the stream name, which is set to mixerName below, so the output
            // file is named after the mixer.
            recordConfig.setFileTemplate("{streamName}");
            CodecFormat audioCodec = audioOutputCodec;
            CodecFormat videoCodec = null;
            // The recorder gets a video codec only when the config has video; otherwise it
            // receives null and records audio only.
            if (mixerConfig.isHasVideo()) {
                videoCodec = new VideoCodec();
            }
            Stream recordedStream = new Stream();
            recordedStream.setName(mixerName);
            recordedStream.setMediaSessionId(mixerName);

            MockMediaClient mediaClient = new MockMediaClient(mixerName);
            MockMediaSession mediaSession = new MockMediaSession(mediaClient);
            mediaSession.setStream(recordedStream);

            // The output goes to the directory given by the MULTI_RECORD_DIR setting.
            RecordSource recordSource = new RecordSource(mediaSession, Settings.MULTI_RECORD_DIR.getValue());
            log.info("Creating FileRecorder - " + (audioCodec != null ? audioCodec.getName() : "") + " " + (videoCodec != null ? videoCodec.getName() : ""));
            fileRecorder = new FileRecorder(recordSource, audioCodec, videoCodec, recordConfig);
            return true;
        }
        return false;
    }

    /**
     * Takes the part after the last "/" and strips ".mp4", so "/rec/room1.mp4" becomes
     * "room1_mixed". With no slash, lastIndexOf gives -1 and the whole path is kept. The replace
     * removes every ".mp4" occurrence, not only a trailing one.
     */
    private static String createMixerName(String mediaFilePath) {
        String name = mediaFilePath.substring(mediaFilePath.lastIndexOf("/") + 1).replace(".mp4", "");
        return name + "_mixed";
    }

    private static MixerConfig createConfig(MixerAgentFilter mixerFilter) {
        return new MixerConfig(mixerFilter);
    }

    /**
     * A null sample writes nothing. Otherwise all video frames of the sample are queued before its
     * audio chunks.
     */
    public void mixIntoOneStream(long timeStamp) {
        AVSample sample = mixer.offlineMix(timeStamp);
        if (sample == null) {
            return;
        }
        if (sample.getVideo() != null) {
            for (MediaFrame mediaFrame : sample.getVideo()) {
                fileRecorder.writeVideo(new VideoWriterTask(fileRecorder, videoRecorderCodec, mediaFrame));
            }
        }
        if (sample.getAudio() != null) {
            for (AudioChunk chunk : sample.getAudio()) {
                fileRecorder.writeAudio(new AudioWriterTask(fileRecorder, chunk));
            }
        }
    }

    /**
     * Closes the mixer and both codecs, then removes every registered stream. Shared by shutdown
     * and close, which differ only in how the recorder is finished.
     */
    public void closeResources() {
        mixer.close();
        if (audioOutputCodec != null) {
            audioOutputCodec.close();
        }
        videoRecorderCodec.close();
        for (String streamName : streams) {
            removeFromMixer(streamName);
        }
    }

    /**
     * Also called from the idle-timeout listener. It hands the callback and report to the
     * recorder, while close finishes the recorder without them.
     */
    public void shutdown(OfflineMixerCallback callback, RecordReport result) {
        closeResources();
        if(fileRecorder != null) {
            fileRecorder.closeWithShutdownService(callback, result);
        }
    }

    public void close() {
        closeResources();
        if(fileRecorder != null) {
            fileRecorder.close();
        }
    }

    /**
     * Builds a new MixerAgentFilter by copying the config's values one setter at a time. A config
     * field without a line here is not carried over.
     */
    public AgentFilter asFilter() {
        MixerAgentFilter mixerAgentFilter = new MixerAgentFilter();
        mixerAgentFilter.setAudioMixerOutputCodec(getMixerConfig().getAudioMixerOutputCodec());
        mixerAgentFilter.setAudioMixerOutputSampleRate(getMixerConfig().getAudioMixerOutputSampleRate());
        mixerAgentFilter.setAudioMixerOutputChannels(getMixerConfig().getAudioMixerOutputChannels());
        mixerAgentFilter.setAudioMixerMaxDelay(getMixerConfig().getAudioMixerMaxDelay());
        mixerAgentFilter.setMixerAppName(getMixerConfig().getMixerAppName());
        mixerAgentFilter.setMixerActivityTimerCoolOffPeriod(getMixerConfig().getMixerActivityTimerCoolOffPeriod());
        mixerAgentFilter.setMixerActivityTimerTimeout(getMixerConfig().getMixerActivityTimerTimeout());
        mixerAgentFilter.setMixerAudioOnlyHeight(getMixerConfig().getMixerAudioOnlyHeight());
        mixerAgentFilter.setMixerAudioOnlyWidth(getMixerConfig().getMixerAudioOnlyWidth());
        mixerAgentFilter.setMixerAudioOpusFloatCoding(getMixerConfig().isMixerAudioOpusFloatCoding());
        mixerAgentFilter.setMixerLayoutClass(getMixerConfig().getMixerLayoutClass());
        mixerAgentFilter.setMixerAudioSilenceThreshold(getMixerConfig().getMixerAudioSilenceThreshold());
        mixerAgentFilter.setMixerAudioThreads(getMixerConfig().getMixerAudioThreads());
        mixerAgentFilter.setMixerAutoScaleDesktop(getMixerConfig().isMixerAutoScaleDesktop());
        mixerAgentFilter.setMixerDebugMode(getMixerConfig().isMixerDebugMode());
        mixerAgentFilter.setMixerDesktopAlign(getMixerConfig().getMixerDesktopAlign());
        mixerAgentFilter.setMixerFontSize(getMixerConfig().getMixerFontSize());
        mixerAgentFilter.setMixerFontSizeAudioOnly(getMixerConfig().getMixerFontSizeAudioOnly());
        mixerAgentFilter.setMixerIdleTimeout(getMixerConfig().getMixerIdleTimeout());
        mixerAgentFilter.setMixerInBufferingMs(getMixerConfig().getMixerInBufferingMs());
        mixerAgentFilter.setMixerIncomingTimeRateLowerThreshold(getMixerConfig().getMixerIncomingTimeRateLowerThreshold());
        mixerAgentFilter.setMixerIncomingTimeRateUpperThreshold(getMixerConfig().getMixerIncomingTimeRateUpperThreshold());
        mixerAgentFilter.setMixerMcuAudio(getMixerConfig().isMixerMcuAudio());
        mixerAgentFilter.setMixerMcuVideo(getMixerConfig().isMixerMcuVideo());
        mixerAgentFilter.setMixerMcuMultithreadedMix(getMixerConfig().isMixerMcuMultithreadedMix());
        mixerAgentFilter.setMixerMcuMultithreadedDelivery(getMixerConfig().isMixerMcuMultithreadedDelivery());
        mixerAgentFilter.setMixerOutBufferEnabled(getMixerConfig().isMixerOutBufferEnabled());
        mixerAgentFilter.setMixerOutBufferInitialSize(getMixerConfig().getMixerOutBufferInitialSize());
        mixerAgentFilter.setMixerOutBufferStartSize(getMixerConfig().getMixerOutBufferStartSize());
        mixerAgentFilter.setMixerOutBufferPollingTime(getMixerConfig().getMixerOutBufferPollingTime());
        mixerAgentFilter.setMixerOutBufferMaxBufferingsAllowed(getMixerConfig().getMixerOutBufferMaxBufferingsAllowed());
        mixerAgentFilter.setMixerShowSeparateAudioFrame(getMixerConfig().isMixerShowSeparateAudioFrame());
        mixerAgentFilter.setMixerTextColour(getMixerConfig().getMixerTextColour());
        mixerAgentFilter.setMixerTextBulkWriteWithBuffer(getMixerConfig().isMixerTextBulkWriteWithBuffer());
        mixerAgentFilter.setMixerTextBulkWrite(getMixerConfig().isMixerTextBulkWrite());
        mixerAgentFilter.setMixerTextBackgroundOpacity(getMixerConfig().getMixerTextBackgroundOpacity());
        mixerAgentFilter.setMixerTextBackgroundColour(getMixerConfig().getMixerTextBackgroundColour());
        mixerAgentFilter.setMixerTextPaddingLeft(getMixerConfig().getMixerTextPaddingLeft());
        mixerAgentFilter.setMixerTextPaddingRight(getMixerConfig().getMixerTextPaddingRight());
        mixerAgentFilter.setMixerTextPaddingTop(getMixerConfig().getMixerTextPaddingTop());
        mixerAgentFilter.setMixerTextPaddingBottom(getMixerConfig().getMixerTextPaddingBottom());
        mixerAgentFilter.setMixerVoiceActivitySwitchDelay(getMixerConfig().getMixerVoiceActivitySwitchDelay());
        mixerAgentFilter.setMixerVoiceActivityFrameThickness(getMixerConfig().getMixerVoiceActivityFrameThickness());
        mixerAgentFilter.setMixerVoiceActivityColour(getMixerConfig().getMixerVoiceActivityColour());
        mixerAgentFilter.setMixerVideoThreads(getMixerConfig().getMixerVideoThreads());
        mixerAgentFilter.setMixerVoiceActivity(getMixerConfig().isMixerVoiceActivity());
        mixerAgentFilter.setMixerVideoStableFpsThreshold(getMixerConfig().getMixerVideoStableFpsThreshold());
        mixerAgentFilter.setMixerVideoQuality(getMixerConfig().getMixerVideoQuality());
        mixerAgentFilter.setMixerVideoProfileLevel(getMixerConfig().getMixerVideoProfileLevel());
        mixerAgentFilter.setMixerVideoLayoutDesktopKeyWord(getMixerConfig().getMixerVideoLayoutDesktopKeyWord());
        mixerAgentFilter.setMixerVideoHeight(getMixerConfig().getMixerVideoHeight());
        mixerAgentFilter.setMixerVideoWidth(getMixerConfig().getMixerVideoWidth());
        mixerAgentFilter.setMixerVideoGridLayoutPadding(getMixerConfig().getMixerVideoGridLayoutPadding());
        mixerAgentFilter.setMixerVideoFps(getMixerConfig().getMixerVideoFps());
        mixerAgentFilter.setMixerVideoGridLayoutMiddlePadding(getMixerConfig().getMixerVideoGridLayoutMiddlePadding());
        mixerAgentFilter.setMixerVideoDesktopLayoutPadding(getMixerConfig().getMixerVideoDesktopLayoutPadding());
        mixerAgentFilter.setMixerVideoDesktopLayoutInlinePadding(getMixerConfig().getMixerVideoDesktopLayoutInlinePadding());
        mixerAgentFilter.setMixerVideoBufferLength(getMixerConfig().getMixerVideoBufferLength());
        mixerAgentFilter.setMixerVideoBitrateKbps(getMixerConfig().getMixerVideoBitrateKbps());
        mixerAgentFilter.setMixerUseSdpState(getMixerConfig().isMixerUseSdpState());
        mixerAgentFilter.setMixerThreadTimeoutMs(getMixerConfig().getMixerThreadTimeoutMs());
        mixerAgentFilter.setMixerTextDisplayRoom(getMixerConfig().isMixerTextDisplayRoom());
        mixerAgentFilter.setMixerTextCutTop(getMixerConfig().getMixerTextCutTop());
        mixerAgentFilter.setMixerPruneStreams(getMixerConfig().isMixerPruneStreams());
        mixerAgentFilter.setMixerDisplayStreamName(getMixerConfig().isMixerDisplayStreamName());
        mixerAgentFilter.setMixerTextAutoscale(getMixerConfig().isMixerTextAutoscale());
        mixerAgentFilter.setBackground(getMixerConfig().getBackground());
        mixerAgentFilter.setHasAudio(getMixerConfig().isHasAudio());
        mixerAgentFilter.setHasVideo(getMixerConfig().isHasVideo());
        mixerAgentFilter.setRecord(getMixerConfig().isRecord());
        mixerAgentFilter.setWatermark(getMixerConfig().getWatermark());
        mixerAgentFilter.setMixerRealtime(getMixerConfig().isMixerRealtime());
        mixerAgentFilter.setMixerTextFont(getMixerConfig().getMixerTextFont());
        mixerAgentFilter.setMixerMinimalFontSize(getMixerConfig().getMixerMinimalFontSize());
        mixerAgentFilter.setMixerVoiceActivityFramePositionInner(getMixerConfig().isMixerVoiceActivityFramePositionInner());
        mixerAgentFilter.setMixerType(getMixerConfig().getMixerType());
        mixerAgentFilter.setMixerTextOutsideFramePadding(getMixerConfig().getMixerTextOutsideFramePadding());
        mixerAgentFilter.setMixerTextAlign(getMixerConfig().getMixerTextAlign());
        mixerAgentFilter.setMixerVideoDesktopFullscreen(getMixerConfig().isMixerVideoDesktopFullscreen());
        mixerAgentFilter.setVideoOutputCodec(getMixerConfig().getVideoOutputCodec());
        return mixerAgentFilter;
    }

    /**
     * Synchronized with removeFromMixer so the mixer and the name list change together. The list
     * accepts duplicates, so adding a name twice records it twice.
     */
    public synchronized void addToMixer(String name, boolean audio, boolean video) {
        log.info(name + ", adding to mix");
        mixer.addOfflineStream(name, audio, video);
        streams.add(name);
    }

    /**
     * The frame's reference count is raised only for the duration of mixer.onVideo and returns to
     * its previous value afterwards. The stream name is passed both as the stream id and as the
     * reference.
     */
    public void onVideo(DecoderResult frame, String name) {
        frame.incrementRef();
        mixer.onVideo(name, frame, name);
        frame.decrementRef();
    }

    public void onAudio(AudioChunk chunk, String name) {
        mixer.onAudio(name, chunk, name);
    }

    /**
     * A name that is not registered is ignored. For a duplicated name, one list entry is removed
     * per call.
     */
    public synchronized void removeFromMixer(String name) {
        if(streams.contains(name)) {
            log.info(name + ", removing from mix");
            mixer.removeOfflineStream(name);
            streams.remove(name);
        }
    }

    public MixerConfig getMixerConfig() {
        return mixerConfig;
    }

    /**
     * Returns the live counter, so callers can read or change the simulated clock directly.
     */
    public AtomicLong getTime() {
        return streamTime;
    }

    // Returns true when the mixer was not ready and the caller should wait before the next step
    public boolean produceOneStep() {
        // When ready, it mixes at the current time and then adds 50 ms. Otherwise it only adds 5
        // ms, so from 100 an unready step leaves 105 with nothing written.
        if (mixer.isReadyForMix()) {
            mixIntoOneStream(streamTime.get());
            this.streamTime.set(streamTime.get() + MIXER_STEP_IN_MS);
            return false;
        }
        this.streamTime.set(streamTime.get() + MIXER_DELAY_STEP_IN_MS);
        return true;
    }

    /**
     * The loop in run exits after its current step and any pending sleep finish.
     */
    public void stopThread() {
        this.running.set(false);
    }

    @Override
    public void run() {
        // The flag is set when run starts, so a stopThread call made before run begins has no
        // effect.
        this.running.set(true);
        while (running.get()) {
            boolean sleep = produceOneStep();
            if (sleep) {
                try {
                    // Waits 100 ms of real time while the simulated clock has moved only 5 ms,
                    // giving the inputs time to fill.
                    Thread.sleep(100L);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

}
