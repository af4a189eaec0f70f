package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.h264.NalUnit;
import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.transcoder.ffmpeg.FFAudioCodec;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.media.utils.TimestampShifter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.BytePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * A container written by an FFmpeg muxer to a file, or without a path to memory taken by
 * {@link #takeBytes}. Its audio track takes raw frames, timestamps in samples; its video track
 * H.264 frames, the presentation time in 90 kHz units and the decoding time as sync time (ms),
 * key frames carrying SPS and PPS (the extradata when the first packet is one). The header goes
 * out with the first packet; a url output stops when the context's interrupt callback says so.
 */
public class FFMuxer implements IJavaWriter {

    private static final Logger log = LoggerFactory.getLogger(FFMuxer.class);

    protected final AVFormatContext context = new AVFormatContext(null);
    private final String path;
    protected final TimestampShifter shifter;
    /**
     * The muxer's options, e.g. "movflags", taken by the header.
     */
    protected final AVDictionary options = new AVDictionary(null);
    private final long created = System.currentTimeMillis();
    private final Map<Integer, Long> lastDts = new HashMap<>();
    protected int audio = -1;
    protected int video = -1;
    private int audioRate;
    private boolean started;
    private boolean sized;
    private long durationMs;

    /**
     * A muxer of the FFmpeg format name; timestamps go through the shifter when there is one.
     */
    public FFMuxer(String format, String path, TimestampShifter shifter) throws IOException {
        this.path = path;
        this.shifter = shifter;
        check(avformat_alloc_output_context2(context, null, format, path), "open " + format + " " + path);
    }

    /**
     * Adds the audio track of a codec format's name; without extradata, it and the channels are
     * taken from the first chunk's codec.
     */
    protected AVStream addAudio(String codec, int rate, int channels, byte[] extradata) {
        AVStream stream = addStream(AVMEDIA_TYPE_AUDIO, codec, rate, extradata);
        stream.codecpar().sample_rate(rate);
        av_channel_layout_default(stream.codecpar().ch_layout(), channels);
        audio = stream.index();
        audioRate = rate;
        return stream;
    }

    /**
     * Adds an H.264 track on the 90 kHz clock; a size of 0 is taken from the first SPS (MP4 writes
     * it with the trailer).
     */
    protected AVStream addVideo(int width, int height) {
        AVStream stream = addStream(AVMEDIA_TYPE_VIDEO, "H264", 90000, null);
        sized = width > 0;
        stream.codecpar().width(sized ? width : 16);
        stream.codecpar().height(sized ? height : 16);
        video = stream.index();
        return stream;
    }

    protected AVStream addStream(int type, String codec, int rate, byte[] extradata) {
        AVStream stream = avformat_new_stream(context, null);
        stream.codecpar().codec_type(type);
        stream.codecpar().codec_id(avcodec_find_decoder_by_name(FFAudioCodec.libraryName(codec)).id());
        stream.time_base(av_make_q(1, rate));
        setExtradata(stream.codecpar(), extradata);
        return stream;
    }

    private static void setExtradata(AVCodecParameters par, byte[] extradata) {
        if (extradata != null && extradata.length > 0) {
            BytePointer data = new BytePointer(av_mallocz(extradata.length + AV_INPUT_BUFFER_PADDING_SIZE));
            par.extradata(data.put(extradata));
            par.extradata_size(extradata.length);
        }
    }

    /**
     * Opens the output and writes the header.
     */
    protected void start() throws IOException {
        AVIOContext io = new AVIOContext(null);
        check(path == null ? avio_open_dyn_buf(io) : avio_open2(io, path, AVIO_FLAG_WRITE, context.interrupt_callback(), null),
                "open " + path);
        context.pb(io);
        int header = avformat_write_header(context, options);
        av_dict_free(options);
        check(header, "write header of " + path);
        started = true;
    }

    @Override
    public void writeAudio(AudioChunk chunk, String streamName) throws IOException {
        AVCodecParameters par = context.streams(audio).codecpar();
        if (par.extradata_size() == 0) {
            av_channel_layout_default(par.ch_layout(), chunk.codec.getChannels());
            CodecFormat codec = chunk.codec.clone();
            try {
                setExtradata(par, codec.getEncoderExtradata());
            } catch (CodecException e) {
                log.warn("No extradata of " + chunk.codec + ": " + e.getMessage());
            }
            codec.close();
        }
        write(audio, chunk.data, chunk.timestamp, chunk.timestamp, audioRate, true);
    }

    @Override
    public void writeVideo(H264Frame frame, String streamName) throws IOException {
        AVCodecParameters par = context.streams(video).codecpar();
        ByteArrayOutputStream sets = new ByteArrayOutputStream();
        for (NalUnit unit : frame.getNalUnits()) {
            if (unit.getType() == 7 || unit.getType() == 8) {
                sets.writeBytes(new byte[]{0, 0, 0, 1});
                sets.writeBytes(unit.getBytes());
            }
            if (!sized && unit.getType() == 7) {
                sized = true;
                SeqParamSet sps = SpsCodec.parse(unit.getBytes());
                int frames = 2 - sps.frameMbsOnlyFlag;
                par.width((sps.picWidthInMbsMinus1 + 1) * 16 - 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset));
                par.height(frames * (sps.picHeightInMapUnitsMinus1 + 1) * 16 - 2 * frames * (sps.frameCropTopOffset + sps.frameCropBottomOffset));
            }
        }
        if (!started && par.extradata_size() == 0) {
            setExtradata(par, sets.toByteArray());
        }
        write(video, frame.getData(true), frame.getTimestamp(), TimeUtils.toSamples(frame.getSyncTime(), 90000), 90000,
                frame.getFrameType() == FrameType.videoFrameKey);
    }

    /**
     * Writes a packet, timestamps in units of 1/rate s; decoding times are kept increasing.
     */
    protected void write(int index, byte[] data, long pts, long dts, int rate, boolean key) throws IOException {
        if (!started) {
            start();
        }
        durationMs = Math.max(durationMs, pts * 1000 / rate);
        if (shifter != null) {
            pts = shifter.shift(pts, rate);
            dts = shifter.shift(dts, rate);
        }
        AVStream stream = context.streams(index);
        AVPacket packet = av_packet_alloc();
        av_new_packet(packet, data.length);
        packet.data().put(data);
        packet.stream_index(index);
        packet.pts(pts);
        packet.dts(dts);
        packet.flags(key ? AV_PKT_FLAG_KEY : 0);
        av_packet_rescale_ts(packet, av_make_q(1, rate), stream.time_base());
        packet.dts(Math.max(packet.dts(), lastDts.getOrDefault(index, Long.MIN_VALUE) + 1));
        packet.pts(Math.max(packet.pts(), packet.dts()));
        lastDts.put(index, packet.dts());
        int written = av_write_frame(context, packet);
        av_packet_free(packet);
        check(written, "write to " + path);
    }

    /**
     * The bytes written to memory since the last call; with flush, the muxer's buffered packets
     * (an MP4 fragment) are written first.
     */
    protected byte[] takeBytes(boolean flush) {
        if (flush) {
            av_write_frame(context, null);
        }
        byte[] bytes = closeMemory();
        AVIOContext io = new AVIOContext(null);
        avio_open_dyn_buf(io);
        context.pb(io);
        return bytes;
    }

    private byte[] closeMemory() {
        BytePointer buffer = new BytePointer();
        byte[] bytes = new byte[Math.max(avio_close_dyn_buf(context.pb(), buffer), 0)];
        buffer.get(bytes);
        av_free(buffer);
        return bytes;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCreationModificationTime() {
        return created;
    }

    /**
     * Writes the trailer and closes the output; in memory, what was not taken is dropped.
     */
    @Override
    public void close() throws IOException {
        try {
            if (started) {
                int trailer = av_write_trailer(context);
                if (path == null) {
                    closeMemory();
                } else {
                    avio_close(context.pb());
                }
                check(trailer, "finish " + path);
            }
        } finally {
            avformat_free_context(context);
        }
    }

    private static void check(int result, String what) throws IOException {
        if (result < 0) {
            BytePointer text = new BytePointer(256);
            av_strerror(result, text, 256);
            throw new IOException("Can't " + what + ": " + text.getString());
        }
    }
}
