package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.MediaLog;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.sdk.setting.Settings;

import java.nio.ByteBuffer;
import java.util.TreeMap;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * A video decoder of the FFmpeg libraries: H.264 (FFmpeg's decoder, or OpenH264's) or PNG. It
 * takes one encoded frame at a time (H.264 in Annex B, parameter sets in band; PNG a whole file)
 * and gives back at most one picture per call, as YUV420P (YUVA420P with alpha), scaled to the
 * resolution set, carrying the sync time given with its frame. OpenH264's pictures come out one
 * picture late, as OpenH264 gives them: each when the next one is decoded.
 */
public class FFDecoder {

    private final AVCodecContext context;
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame frame = av_frame_alloc();
    private final PointerPointer<BytePointer> planes = new PointerPointer<>(4);
    private final IntPointer linesizes = new IntPointer(4);
    private final int pixFmt;
    private final boolean openh264;
    private DecoderResult held;
    /**
     * The sync times of the frames given, by pts, until their picture comes out.
     */
    private final TreeMap<Long, Long> syncTimes = new TreeMap<>();
    private SwsContext scaler;
    private DecoderVideoResolution resolution;

    FFDecoder(DecoderConfig config) {
        String implementation = config.getImplementation() != null ? config.getImplementation() : Settings.DECODER_PRIOTIRY.getValue();
        openh264 = config.getCodec().equals("H264") && implementation.startsWith("OPENH264");
        AVCodec codec = avcodec_find_decoder_by_name(openh264 ? "libopenh264" : config.getCodec().toLowerCase());
        context = avcodec_alloc_context3(codec);
        context.thread_count(1);
        context.pkt_timebase(av_make_q(config.getTimeBase().getNumerator(), config.getTimeBase().getDenominator()));
        if (config.isLowDelay()) {
            context.flags(context.flags() | AV_CODEC_FLAG_LOW_DELAY);
        }
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can't open the " + config.getCodec() + " decoder");
        }
        pixFmt = config.isDecodeWithAlpha() ? AV_PIX_FMT_YUVA420P : AV_PIX_FMT_YUV420P;
        MediaLog.getInstance().add("FFDecoderNative:" + config.getCodec() + "/" + (openh264 ? "OPENH264" : "FFMPEG") + ", opened");
    }

    public synchronized void setVideoResolution(DecoderVideoResolution resolution) {
        this.resolution = resolution;
    }

    /**
     * Decodes a frame; null while there is no picture (and for data that does not decode).
     *
     * @throws TranscoderException when the decoder fails
     */
    public synchronized DecoderResult decode(byte[] data, long pts, long syncTime, int flags, int duration, FrameType frameType) throws TranscoderException {
        av_new_packet(packet, data.length);
        packet.data().put(data);
        packet.pts(pts);
        packet.duration(duration);
        packet.flags(frameType == FrameType.videoFrameKey ? AV_PKT_FLAG_KEY : 0);
        syncTimes.put(pts, syncTime);
        avcodec_send_packet(context, packet);
        av_packet_unref(packet);
        int received = avcodec_receive_frame(context, frame);
        if (received == AVERROR_EAGAIN() || received == AVERROR_EOF) {
            return null;
        } else if (received < 0) {
            throw new TranscoderException("Decoder failed: " + received);
        }
        int width = resolution != null ? resolution.getWidth() : frame.width();
        int height = resolution != null ? resolution.getHeight() : frame.height();
        scaler = sws_getCachedContext(scaler, frame.width(), frame.height(), frame.format(), width, height, pixFmt,
                SWS_BILINEAR, null, null, (DoublePointer) null);
        ByteBuffer buffer = FFDecoderNative.allocate(pixFmt, av_image_get_buffer_size(pixFmt, width, height, 1));
        av_image_fill_arrays(planes, linesizes, new BytePointer(buffer), pixFmt, width, height, 1);
        sws_scale(scaler, frame.data(), frame.linesize(), 0, frame.height(), planes, linesizes);
        long framePts = frame.pts();
        av_frame_unref(frame);
        Long frameSyncTime = syncTimes.remove(framePts);
        syncTimes.headMap(framePts).clear();
        DecoderResult result = new DecoderResult(frameSyncTime != null ? frameSyncTime : framePts, width, height, pixFmt, buffer);
        if (openh264) {
            DecoderResult previous = held;
            held = result;
            return previous;
        }
        return result;
    }

    public synchronized void close() {
        avcodec_free_context(context);
        av_packet_free(packet);
        av_frame_free(frame);
        sws_freeContext(scaler);
        if (held != null) {
            held.decrementRef();
        }
    }
}
