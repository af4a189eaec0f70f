/*
 * Cuts a live stream's writer tasks into HLS segments, muxes them to MPEG-TS and keeps a rolling
 * playlist of them. addWriterTask runs on the caller's thread under the object lock and closes
 * each segment. It then passes the segment to a single-thread executor, where write makes the
 * muxer, muxes the segment, stores its bytes and lists it. Tasks are dropped until start() has run
 * and after shutdown(). The muxer and a derived audioConfig are set only on the executor thread,
 * and rawSegments is shared with readers through getRawSegment.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.TsWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a stream as HLS. A {@link Segment} cuts the writer tasks at the first key frame near the
 * target duration; FFmpeg's mpegts muxer ({@link TsWriter}) makes each segment a .ts, written to
 * playlistDir + "_" + id + ".ts" or kept in memory (hls_store_segment_in_memory); the playlist
 * lists the last ones. With hls_preloader_enabled, the preloader clips of the stream's shape are
 * listed from the start, before the stream's own segments.
 */
public class JavaHLSOutputWriter implements IFFHLSOutputWriter {

    private static final Logger log = LoggerFactory.getLogger(JavaHLSOutputWriter.class);
    /**
     * The preloader lists this many clips, with ids 0 to 19, and each is given
     * PRELOADER_CLIP_DURATION ms.
     */
    private static final int PRELOADER_CLIPS = 20;
    private static final long PRELOADER_CLIP_DURATION = 1000;

    protected MediaClient client;
    private final String playlistDir;
    private final long targetDuration;
    private final AbstractPlaylist playlist;
    private final ExecutorService executor;
    /**
     * In-memory segments keyed by name; concurrent because write fills it on the executor thread
     * while getRawSegment reads it from others.
     */
    private final Map<String, byte[]> rawSegments = new ConcurrentHashMap<>();
    /**
     * Tasks the open segment refused as belonging to the next one; they are replayed in arrival
     * order once it closes, so none are lost.
     */
    private final List<WriterTask> deferred = new ArrayList<>();
    private AudioConfig audioConfig;
    private VideoConfig videoConfig;
    private FFOutputWriterListener listener;
    private TsWriter muxer;
    private Segment segment;
    /**
     * After the preloader this is 20, so the stream's first segment follows the clips in
     * EXT-X-MEDIA-SEQUENCE.
     */
    private int nextId;
    /**
     * Set by start's preloader so the next segment opened is marked not continuous, which puts
     * EXT-X-DISCONTINUITY between the clips and the stream.
     */
    private boolean preloaded;
    private volatile boolean started;

    public JavaHLSOutputWriter(MediaClient client, String playlistDir, String playlistName, AudioConfig audioConfig,
                               VideoConfig videoConfig, FFOutputWriterListener listener) {
        // The default writer uses segments of 2000 ms, a playlist of the last 6, and EXT-X-VERSION
        // 3 with no delta update, since skippable stays 0.
        this(client, playlistDir, playlistName, audioConfig, videoConfig, listener, 2000, new AbstractPlaylist(6) {
            @Override
            protected String tags(long targetDuration) {
                return "#EXT-X-VERSION:3\n";
            }
        });
    }

    /**
     * A writer of segments of the target duration (ms) into the playlist.
     */
    protected JavaHLSOutputWriter(MediaClient client, String playlistDir, String playlistName, AudioConfig audioConfig,
                                  VideoConfig videoConfig, FFOutputWriterListener listener, long targetDuration,
                                  AbstractPlaylist playlist) {
        this.client = client;
        this.playlistDir = playlistDir;
        this.targetDuration = targetDuration;
        this.playlist = playlist;
        // One thread writes segments in the order they close and is the only user of the muxer;
        // shutdown's close is queued behind them.
        this.executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "HLS-" + playlistName));
        setConfig(audioConfig, videoConfig, listener);
    }

    @Override
    public synchronized void start() {
        started = true;
        if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
            // 1280x720 gives 1.78, so "16x9"; 640x480 gives 1.33, so "4x3"; 1920x960 gives 2.0, so
            // "2x1". A height of 0 falls back to 16/9.
            float ratio = videoConfig.getHeight() > 0 ? (float) videoConfig.getWidth() / videoConfig.getHeight() : 16f / 9;
            String shape = ratio >= 1.9 ? "2x1" : ratio <= 1.5 ? "4x3" : "16x9";
            // Starts from nextId, so once ids reach 20 a later start lists no clips.
            for (; nextId < PRELOADER_CLIPS; nextId++) {
                Segment clip = new Segment(0, nextId, targetDuration, log, PRELOADER_CLIP_DURATION);
                clip.setFilename("/.preloader/" + shape + "/index" + nextId + ".ts");
                list(clip);
            }
            preloaded = true;
        }
    }

    /**
     * Takes the stream's tasks in time order, from a key frame on.
     */
    @Override
    public synchronized void addWriterTask(WriterTask task) {
        if (!started) {
            return;
        }
        if (segment == null) {
            segment = new Segment(-1, nextId++, targetDuration, log);
            segment.setData(new ArrayList<>());
            // Continuous unless the preloader ran just before; preloaded is cleared so only this
            // first segment gets the discontinuity.
            segment.setContinuous(!preloaded);
            preloaded = false;
        }
        if (segment.add(task)) {
            segment.getData().add(task);
        } else {
            deferred.add(task);
        }
        // The list is copied before the replay because the replay calls addWriterTask again, and
        // that call can add to deferred. The replayed tasks open the next segment; the lock is
        // reentrant.
        if (segment.ready()) {
            ISegment done = segment;
            segment = null;
            executor.execute(() -> write(done));
            List<WriterTask> next = new ArrayList<>(deferred);
            deferred.clear();
            next.forEach(this::addWriterTask);
        }
    }

    /**
     * Muxes the segment and lists it. The muxer is made for the tracks of the first segment; an
     * AAC track's config is the one its encoder of the same rate and channels gives.
     */
    protected void write(ISegment segment) {
        // The muxer is made once, from the first segment written. It gets an audio track when
        // audioConfig is set or that segment holds audio, and video only if that segment has
        // video.
        if (muxer == null) {
            try {
                WriterTask audio = segment.getData().stream().filter(task -> task instanceof AudioWriterTask).findFirst().orElse(null);
                if (audioConfig == null && audio != null) {
                    // The clone, not the task's codec, is closed once its encoder extradata is
                    // read.
                    CodecFormat codec = audio.getCodec().clone();
                    // The time base is one sample, e.g. 1/48000 at 48 kHz, matching the sample
                    // timestamps written below.
                    audioConfig = new AudioConfig(codec.getName(), new AVRational(1, codec.getSampleRate()), codec.getChannels());
                    audioConfig.setExtradata(codec.getEncoderExtradata());
                    codec.close();
                }
                muxer = new TsWriter(audioConfig, segment.isHasVideo() ? videoConfig : null, null);
            } catch (Exception e) {
                // muxer stays null, so the next segment tries to make it again.
                listener.initFailed(new FFInitException(e));
                return;
            }
        }
        try {
            for (WriterTask task : segment.getData()) {
                if (task instanceof VideoWriterTask) {
                    // Video tasks here carry H.264 frames, as the feed makes them only for
                    // H264Frame.
                    muxer.writeVideo((H264Frame) ((VideoWriterTask) task).getFrame(), null);
                } else if (audioConfig != null) {
                    AudioChunk chunk = ((AudioWriterTask) task).getAudioDataChunk();
                    muxer.writeAudio(new AudioChunk(chunk.codec, chunk.data,
                            TimeUtils.toSamples(chunk.timestamp, chunk.codec.getSampleRate()), chunk.sequenceNumber), null);
                }
            }
            // A playlistDir of "/hls/live" and id 7 give "/hls/live_7.ts", and the playlist lists
            // "live_7.ts".
            String path = playlistDir + "_" + segment.getId() + ".ts";
            segment.setFilename(new File(path).getName());
            byte[] bytes = muxer.cut();
            if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
                // Keyed by getName, the key list uses to drop the segment when it is retired.
                rawSegments.put(segment.getName(), bytes);
            } else {
                Files.write(new File(path).toPath(), bytes);
            }
            // The segment is listed only after its bytes are stored, so the playlist names no
            // segment without data.
            list(segment);
        } catch (IOException e) {
            listener.writeFailed(new WriteException(e));
        }
    }

    /**
     * Lists the segment, and forgets the one that has been out of the playlist long enough; the
     * first segment listed starts the writer's listener.
     */
    private void list(ISegment segment) {
        // This is read before add, which sets the playlist.
        boolean first = playlist.getPlaylist() == null;
        ISegment gone = playlist.add(segment);
        // A retired segment is dropped from memory if it is there; otherwise its file of that name
        // next to the playlist is deleted.
        if (gone != null && rawSegments.remove(gone.getName()) == null) {
            new File(new File(playlistDir).getParentFile(), gone.getName()).delete();
        }
        if (first) {
            listener.started();
        }
    }

    @Override
    public void shutdown() {
        // Cleared first so addWriterTask drops new tasks. The close runs after queued writes, and
        // executor.shutdown still lets them finish.
        started = false;
        executor.execute(() -> {
            try {
                if (muxer != null) {
                    muxer.close();
                }
            } catch (IOException e) {
                log.warn("Failed to close the HLS muxer of " + playlistDir, e);
            }
        });
        executor.shutdown();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isNativeReady() {
        // True once the first segment has made the muxer.
        return muxer != null;
    }

    @Override
    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    @Override
    public void setConfig(AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {
        this.audioConfig = audioConfig;
        this.videoConfig = videoConfig;
        this.listener = listener;
    }

    /**
     * Nothing to prepare: the muxer is made with the first segment.
     */
    @Override
    public void init() {
    }

    @Override
    public void setMediaClient(MediaClient client) {
        this.client = client;
    }

    @Override
    public byte[] getRawSegment(String name) {
        return rawSegments.get(name);
    }

    @Override
    public AbstractPlaylist getPlaylist() {
        return playlist;
    }
}
