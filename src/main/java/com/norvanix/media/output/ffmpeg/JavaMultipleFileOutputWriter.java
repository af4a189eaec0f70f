/*
 * Builds one MP4 from several streams, each recorded first to its own temporary file. addStream
 * opens a temporary writer for a stream. Each task then goes to the track of its writer's first
 * stream, and that track's first task fixes its offset from the recording timestamp. close
 * finishes every track and merges them by copying packets unchanged, shifted by each track's
 * offset, into the output. It tags each output track and the file, then deletes the temporary
 * files.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.utils.Timescale;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ws.json.JsonMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.PointerPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * One MP4 holding several streams' tracks on one timeline, the input of the offline mixer. A
 * task's stream is the first of its writer's streams. Each stream is written to a file of its own
 * in RECORD_TMP_DIR (audio in AAC) until close puts all their tracks into MULTI_RECORD_DIR/
 * prefix.mp4: each track's handler_name is its stream's name, and the file's "comment" tag is
 * the JSON {"stream name": {"start": ms, "pauses": [ms, ...]}, ...}, start being when the
 * stream's media begins from the file's start (saveStartMediaTime, else its first task), pauses
 * the values given to savePauseTimeInMS in turn.
 */
public class JavaMultipleFileOutputWriter extends AbstractOutputWriter {

    private static final Logger log = LoggerFactory.getLogger(JavaMultipleFileOutputWriter.class);

    private final String fileNamePrefix;
    private final FileRecordConfig fileRecordConfig;
    /**
     * Keyed by stream name. Insertion order sets the order in which tracks are merged and listed
     * in the comment JSON.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    /**
     * The writer's construction time in ms, which getCreationModificationTime reports instead of
     * anything read from the file.
     */
    private final long created = System.currentTimeMillis();
    private String filePath;
    private boolean destroyed;

    /**
     * offset is the track's start in ms after the recording timestamp and stays -1 until its first
     * task. info is the track's object in the comment JSON.
     */
    private static class Track {
        final JavaFileOutputWriter writer;
        long offset = -1;
        final Map<String, Object> info = new LinkedHashMap<>();

        Track(JavaFileOutputWriter writer) {
            this.writer = writer;
            info.put("pauses", new ArrayList<Long>());
        }
    }

    public JavaMultipleFileOutputWriter(String fileNamePrefix, FileRecordConfig fileRecordConfig) {
        super(Timescale.SAMPLES);
        this.fileNamePrefix = fileNamePrefix;
        this.fileRecordConfig = fileRecordConfig;
        this.filePath = Paths.get(Config.getFullPath(Settings.MULTI_RECORD_DIR.getValue()), fileNamePrefix + ".mp4").toString();
    }

    @Override
    public synchronized void addStream(String streamName) {
        // Characters other than word characters, dots and hyphens become underscores, so prefix
        // "rec" and stream "cam 1/a" give rec-cam_1_a.mp4.
        File tmp = new File(Config.getFullPath(Settings.RECORD_TMP_DIR.getValue()),
                (fileNamePrefix + "-" + streamName).replaceAll("[^\\w.-]", "_") + ".mp4");
        tmp.getParentFile().mkdirs();
        JavaFileOutputWriter writer = new JavaFileOutputWriter(tmp.getPath(), getEncodingAudioCodec(),
                new VideoConfig(new VideoCodec()), fileRecordConfig, null);
        // If the temporary writer fails to open, the failure is rethrown unchecked and no track is
        // added.
        try {
            writer.init(false);
        } catch (FFInitException e) {
            throw new WriteException(e);
        }
        // A stream name added twice replaces its earlier track in the map.
        tracks.put(streamName, new Track(writer));
    }

    /**
     * Ends the stream's track.
     */
    @Override
    public synchronized void removeStream(String streamName) {
        // The track stays in the map so that close still merges it. An unknown name throws
        // NullPointerException.
        tracks.get(streamName).writer.close();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void savePauseTimeInMS(long ms, String streamName) {
        ((List<Long>) tracks.get(streamName).info.get("pauses")).add(ms);
    }

    /**
     * The stream's media begins now.
     */
    @Override
    public synchronized void saveStartMediaTime(String streamName) {
        // Overwrites any start already set, and the putIfAbsent in track() leaves this value in
        // place.
        tracks.get(streamName).info.put("start", getDeltaTime());
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask task) throws WriteException {
        super.writeAudio(task);
        track(task).writer.writeAudio(task);
    }

    @Override
    public synchronized void writeVideo(VideoWriterTask task) throws WriteException {
        super.writeVideo(task);
        track(task).writer.writeVideo(task);
    }

    private Track track(WriterTask task) {
        // A task whose stream was never added gets a null track here and fails with
        // NullPointerException.
        Track track = tracks.get(task.getWriter().getStreamsNames().get(0));
        if (track.offset < 0) {
            // For example, a recording timestamp of 10000 and a first task at 12500 give an offset
            // of 2500 ms, used both as the default start and as the merge shift.
            track.offset = task.getTimeInMS() - getRecordTimestamp();
            track.info.putIfAbsent("start", track.offset);
        }
        return track;
    }

    /**
     * Ends every track not removed yet and writes the file.
     */
    @Override
    public synchronized void close() {
        destroyed = true;
        // Writers are finished before merging so their files are complete when read back.
        tracks.values().stream().filter(track -> !track.writer.isDestroyed()).forEach(track -> track.writer.close());
        try {
            merge();
        } catch (IOException e) {
            throw new WriteException(e);
        } finally {
            // The temporary files are deleted whether or not the merge succeeds.
            tracks.values().forEach(track -> new File(track.writer.getFilePath()).delete());
        }
    }

    private void merge() throws IOException {
        new File(filePath).getParentFile().mkdirs();
        FFMuxer out = new FFMuxer("mp4", filePath, null);
        Map<String, Object> comment = new LinkedHashMap<>();
        List<AVFormatContext> inputs = new ArrayList<>();
        List<int[]> indexes = new ArrayList<>();
        List<Long> offsets = new ArrayList<>();
        for (Map.Entry<String, Track> entry : tracks.entrySet()) {
            AVFormatContext input = new AVFormatContext(null);
            // A track with no tasks, or whose file cannot be opened, is left out of both the
            // output and the comment JSON.
            if (entry.getValue().offset < 0 || avformat_open_input(input, entry.getValue().writer.getFilePath(), null, null) < 0) {
                continue;
            }
            avformat_find_stream_info(input, (PointerPointer<?>) null);
            int[] index = new int[input.nb_streams()];
            for (int i = 0; i < index.length; i++) {
                // Maps each input stream to its output stream. Streams with no frames map to -1,
                // and their packets are dropped below.
                index[i] = input.streams(i).nb_frames() > 0 ? copyStream(out, input.streams(i), entry.getKey()) : -1;
            }
            comment.put(entry.getKey(), entry.getValue().info);
            inputs.add(input);
            indexes.add(index);
            offsets.add(entry.getValue().offset);
        }
        AVDictionary metadata = new AVDictionary(null);
        av_dict_set(metadata, "comment", JsonMapper.getInstance().toJson(comment), 0);
        out.context.metadata(metadata);
        out.start();
        AVPacket packet = av_packet_alloc();
        // Inputs are copied one after another with av_write_frame, so packets go out in track
        // order rather than interleaved by time.
        for (int i = 0; i < inputs.size(); i++) {
            while (av_read_frame(inputs.get(i), packet) >= 0) {
                int index = indexes.get(i)[packet.stream_index()];
                if (index >= 0) {
                    // The output stream's time base is read after start, because the muxer may
                    // change it when it writes the header.
                    AVStream stream = out.context.streams(index);
                    av_packet_rescale_ts(packet, inputs.get(i).streams(packet.stream_index()).time_base(), stream.time_base());
                    // Converts the offset from ms to the output time base. For example, 2500 ms at
                    // 1/90000 gives a shift of 225000.
                    long shift = av_rescale_q(offsets.get(i), av_make_q(1, 1000), stream.time_base());
                    packet.pts(packet.pts() + shift);
                    packet.dts(packet.dts() + shift);
                    packet.stream_index(index);
                    av_write_frame(out.context, packet);
                }
                // Each packet is released after reading, including dropped ones.
                av_packet_unref(packet);
            }
            avformat_close_input(inputs.get(i));
        }
        av_packet_free(packet);
        out.close();
        log.info("Wrote " + filePath + " of " + comment.keySet());
    }

    private static int copyStream(FFMuxer out, AVStream input, String name) {
        AVStream stream = avformat_new_stream(out.context, null);
        avcodec_parameters_copy(stream.codecpar(), input.codecpar());
        // A zero tag lets the MP4 muxer choose its own tag for the codec instead of the input's.
        stream.codecpar().codec_tag(0);
        stream.time_base(input.time_base());
        AVDictionary metadata = new AVDictionary(null);
        av_dict_set(metadata, "handler_name", name, 0);
        stream.metadata(metadata);
        return stream.index();
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public void updateFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Tracks open as their streams are added.
     */
    @Override
    public void init(boolean ignoreVideoStream) {
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public synchronized Long getDuration() {
        // The latest end over all tracks, taking 0 as the offset of a track with no tasks. For
        // example, offset 0 with 60000 ms and offset 2500 with 58000 ms give 60500.
        return tracks.values().stream().mapToLong(track -> Math.max(track.offset, 0) + track.writer.getDuration()).max().orElse(0);
    }

    @Override
    public synchronized Long getRecordSize() {
        return tracks.values().stream().mapToLong(track -> track.writer.getRecordSize()).sum();
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getCreationModificationTime() {
        return created;
    }
}
