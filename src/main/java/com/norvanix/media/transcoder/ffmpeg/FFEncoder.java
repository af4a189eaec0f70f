/*
 * Wraps one FFmpeg encoder context, one reusable YUV420P frame and a scaler that is kept between
 * calls. Each encode scales the picture into that frame, sends it and tries to pull one packet,
 * which it copies into a TranscoderResult. The object's lock serializes encode and close. Close
 * frees the native objects, so encode must not be called after it.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.MediaLog;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;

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
 * An H.264 encoder (OpenH264 through the FFmpeg libraries, constrained baseline, no delay). It
 * takes decoded pictures of any size (scaled to the configured one) and gives back Annex B frames,
 * SPS and PPS in band before each key frame, each with its picture's sync time.
 */
public class FFEncoder {

    /**
     * Only sets the framerate hint; the timestamps themselves come from each picture's sync time.
     */
    private static final int FRAME_RATE = 30;
    private final AVCodecContext context;
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame frame = av_frame_alloc();
    private final PointerPointer<BytePointer> planes = new PointerPointer<>(4);
    private final IntPointer linesizes = new IntPointer(4);
    private SwsContext scaler;

    FFEncoder(EncoderConfig config) {
        AVCodec codec = avcodec_find_encoder_by_name("libopenh264");
        context = avcodec_alloc_context3(codec);
        context.width(config.getWidth());
        context.height(config.getHeight());
        context.pix_fmt(AV_PIX_FMT_YUV420P);
        // A time base of 1/1000 makes one pts unit a millisecond, so a picture's syncTime can be
        // used as its pts unchanged.
        context.time_base(av_make_q(1, 1000));
        context.framerate(av_make_q(FRAME_RATE, 1));
        context.gop_size(config.getGopSize());
        // Four bits per pixel each second: 320x240 gives 320 * 240 * 4 = 307,200 bit/s.
        context.bit_rate(config.getWidth() * config.getHeight() * 4L);
        // With no B frames, packets come out in the order the pictures went in.
        context.max_b_frames(0);
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can't open the H264 encoder");
        }
        frame.width(config.getWidth());
        frame.height(config.getHeight());
        frame.format(AV_PIX_FMT_YUV420P);
        // Allocates the frame's planes once; every encode call writes into these same planes.
        av_frame_get_buffer(frame, 0);
        MediaLog.getInstance().add("NENC:" + config.getCodec() + "/FFMPEG, " + config.getWidth() + "x" + config.getHeight());
    }

    /**
     * Encodes a picture; null while there is no frame.
     */
    public synchronized TranscoderResult encode(DecoderResult picture) {
        // The encoder may still hold a reference to the planes from the previous frame; this makes
        // sure they can be overwritten without changing that frame.
        av_frame_make_writable(frame);
        // Reuses the previous scaler while the source size and pixel format stay the same,
        // otherwise replaces it.
        scaler = sws_getCachedContext(scaler, picture.getWidth(), picture.getHeight(), picture.getPixFmt(),
                context.width(), context.height(), AV_PIX_FMT_YUV420P, SWS_BILINEAR, null, null, (DoublePointer) null);
        // Alignment 1 treats the picture's bytes as tightly packed planes, e.g. 320x240 YUV420P
        // gives line sizes 320, 160 and 160.
        av_image_fill_arrays(planes, linesizes, new BytePointer(picture.getData()), picture.getPixFmt(), picture.getWidth(), picture.getHeight(), 1);
        sws_scale(scaler, planes, linesizes, 0, picture.getHeight(), frame.data(), frame.linesize());
        frame.pts(picture.syncTime);
        avcodec_send_frame(context, frame);
        // The encoder can hold frames back, so a negative result here means there is no packet yet
        // rather than a failure.
        if (avcodec_receive_packet(context, packet) < 0) {
            return null;
        }
        // The bytes are copied out before av_packet_unref, because the unref releases the packet's
        // data for the next receive.
        byte[] data = new byte[packet.size()];
        packet.data().get(data);
        TranscoderResult result = new TranscoderResult(packet.pts(), data, (packet.flags() & AV_PKT_FLAG_KEY) != 0);
        av_packet_unref(packet);
        return result;
    }

    public synchronized void close() {
        avcodec_free_context(context);
        av_packet_free(packet);
        av_frame_free(frame);
        sws_freeContext(scaler);
    }
}
