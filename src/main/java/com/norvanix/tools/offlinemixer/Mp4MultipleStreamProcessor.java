package com.norvanix.tools.offlinemixer;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.server.ws.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongConsumer;

import org.bytedeco.ffmpeg.avcodec.AVBSFContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Mixes the streams of a multi-stream MP4 as JavaMultipleFileOutputWriter writes it (a track's
 * handler_name is its stream's name, the "comment" tag holds each stream's start and pauses) into
 * MULTI_RECORD_DIR/name_mixed.mp4 through an OfflineMixer, then ends the JVM. Each track is read
 * on its own, all of them together in time order; a stream joins the mix with its first packet
 * and leaves it when its tracks end.
 */
public class Mp4MultipleStreamProcessor {

    private static final Logger log = LoggerFactory.getLogger("Mp4MultipleStreamProcessor");
    /**
     * The stream time that a step of a mixer not yet ready adds; a mix on the reading thread takes
     * it back, since no time passes while it reads on.
     */
    private static final long MIXER_DELAY_STEP_IN_MS = 5;
    /**
     * How far (ms) reading may run ahead of the mixing thread.
     */
    private static final long READ_AHEAD_MS = 2000;

    private final String mediaFilePath;
    private final OfflineMixerCallback callback;
    private final RecordReport report;
    private final OfflineMixer mixer;

    private static class Track {
        final AVFormatContext input;
        final AVStream stream;
        final String name;
        final AVPacket packet = av_packet_alloc();
        final boolean video;
        FFDecoder decoder;
        AVBSFContext annexB;
        CodecFormat audioCodec;
        long time;
        boolean done;
        int sequence;

        Track(AVFormatContext input, int index) {
            this.input = input;
            for (int i = 0; i < input.nb_streams(); i++) {
                input.streams(i).discard(i == index ? AVDISCARD_DEFAULT : AVDISCARD_ALL);
            }
            stream = input.streams(index);
            name = name(stream);
            video = stream.codecpar().codec_type() == AVMEDIA_TYPE_VIDEO;
            if (video) {
                decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
                annexB = new AVBSFContext(null);
                av_bsf_alloc(av_bsf_get_by_name("h264_mp4toannexb"), annexB);
                avcodec_parameters_copy(annexB.par_in(), stream.codecpar());
                annexB.time_base_in(stream.time_base());
                av_bsf_init(annexB);
            } else {
                audioCodec = AACFactory.create(new AudioSettings(stream.codecpar().sample_rate(), stream.codecpar().ch_layout().nb_channels(), 0));
            }
        }

        /**
         * Reads the track's next packet, or marks it done.
         */
        void next() {
            while (av_read_frame(input, packet) >= 0) {
                if (packet.stream_index() == stream.index()) {
                    time = ms(stream, packet.dts() != AV_NOPTS_VALUE ? packet.dts() : packet.pts());
                    return;
                }
                av_packet_unref(packet);
            }
            done = true;
        }

        void close() {
            avformat_close_input(input);
            av_packet_free(packet);
            if (video) {
                decoder.close();
                av_bsf_free(annexB);
            }
        }
    }

    /**
     * The run always ends the JVM (exitOnFinish): the recorder's shutdown reports and exits.
     */
    public Mp4MultipleStreamProcessor(OfflineMixerAgentFilter config, String mediaFilePath, OfflineMixerCallback callback,
                                      RecordReport report, boolean exitOnFinish) {
        this.mediaFilePath = mediaFilePath;
        this.callback = callback;
        this.report = report;
        this.mixer = new OfflineMixer(config, callback, report, mediaFilePath);
    }

    /**
     * One line a track: index, stream name, media type and codec, the stream's start and pauses
     * (ms) as saved, and the track's duration (ms).
     */
    public static String getTracksInfoInString(String mediaFilePath) throws IOException {
        AVFormatContext input = open(mediaFilePath);
        Map<String, Map<?, ?>> streams = JsonMapper.getInstance().fromJson(tag(input.metadata(), "comment", "{}"), Map.class);
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < input.nb_streams(); i++) {
            AVStream stream = input.streams(i);
            Map<?, ?> saved = streams.getOrDefault(name(stream), Map.of());
            info.append(String.format("%d %s: %s %s, start %s ms, pauses %s ms, duration %d ms%n", i, name(stream),
                    av_get_media_type_string(stream.codecpar().codec_type()).getString(),
                    avcodec_get_name(stream.codecpar().codec_id()).getString(), saved.get("start"), saved.get("pauses"),
                    ms(stream, stream.duration())));
        }
        avformat_close_input(input);
        return info.toString();
    }

    /**
     * Reads and mixes on this thread, then shuts the mixer down and waits for it to end the JVM
     * (the recorder closes on daemon threads).
     */
    public void process() throws IOException, InterruptedException {
        read(time -> {
            while (!mixer.produceOneStep()) {
            }
            mixer.getTime().addAndGet(-MIXER_DELAY_STEP_IN_MS);
        });
        while (!mixer.produceOneStep()) {
        }
        mixer.shutdown(callback, report);
        Thread.currentThread().join();
    }

    /**
     * Reads on this thread and mixes on another; once the streams have ended and their media is
     * mixed, the mixer's idle timeout (mixerIdleTimeout) shuts it down.
     */
    public void processWithThreads() throws IOException {
        new Thread(mixer, "OfflineMixer").start();
        read(time -> {
            while (time - mixer.getTime().get() > READ_AHEAD_MS) {
                LockSupport.parkNanos(10_000_000);
            }
        });
    }

    /**
     * Feeds the mixer with the tracks' packets in time order, telling afterPacket each one's time.
     */
    private void read(LongConsumer afterPacket) throws IOException {
        AVFormatContext first = open(mediaFilePath);
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < first.nb_streams(); i++) {
            Track track = new Track(i == 0 ? first : open(mediaFilePath), i);
            track.next();
            tracks.add(track);
        }
        Set<String> added = new HashSet<>();
        Track track;
        while ((track = tracks.stream().filter(t -> !t.done).min(Comparator.comparingLong(t -> t.time)).orElse(null)) != null) {
            String name = track.name;
            if (added.add(name)) {
                mixer.addToMixer(name, tracks.stream().anyMatch(t -> t.name.equals(name) && !t.video),
                        tracks.stream().anyMatch(t -> t.name.equals(name) && t.video));
            }
            long time = track.time;
            feed(track);
            track.next();
            if (tracks.stream().allMatch(t -> t.done || !t.name.equals(name))) {
                mixer.removeFromMixer(name);
            }
            afterPacket.accept(time);
        }
        tracks.forEach(Track::close);
    }

    private void feed(Track track) {
        AVPacket packet = track.packet;
        if (!track.video) {
            long pts = ms(track.stream, packet.pts());
            mixer.onAudio(new AudioChunk(track.audioCodec, data(packet), pts, track.sequence++), track.name);
            return;
        }
        av_bsf_send_packet(track.annexB, packet);
        while (av_bsf_receive_packet(track.annexB, packet) == 0) {
            long pts = ms(track.stream, packet.pts());
            FrameType type = (packet.flags() & AV_PKT_FLAG_KEY) != 0 ? FrameType.videoFrameKey : FrameType.videoFrameInter;
            try {
                DecoderResult picture = track.decoder.decode(data(packet), pts * 90, pts, 0, 0, type);
                if (picture != null) {
                    mixer.onVideo(picture, track.name);
                    picture.decrementRef();
                }
            } catch (TranscoderException e) {
                log.warn(track.name + ": " + e.getMessage());
            }
        }
    }

    /**
     * The packet's data; the packet is left empty.
     */
    private static byte[] data(AVPacket packet) {
        byte[] data = new byte[packet.size()];
        packet.data().get(data);
        av_packet_unref(packet);
        return data;
    }

    private static AVFormatContext open(String path) throws IOException {
        AVFormatContext input = new AVFormatContext(null);
        if (avformat_open_input(input, path, null, null) < 0) {
            throw new IOException("Can't open " + path);
        }
        return input;
    }

    private static String name(AVStream stream) {
        return tag(stream.metadata(), "handler_name", String.valueOf(stream.index()));
    }

    private static String tag(AVDictionary metadata, String key, String otherwise) {
        AVDictionaryEntry entry = av_dict_get(metadata, key, null, 0);
        return entry != null ? entry.value().getString() : otherwise;
    }

    private static long ms(AVStream stream, long time) {
        return av_rescale_q(time, stream.time_base(), av_make_q(1, 1000));
    }
}
