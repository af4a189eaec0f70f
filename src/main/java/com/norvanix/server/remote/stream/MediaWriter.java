package com.norvanix.server.remote.stream;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.server.rtmp.rtmp.server.RtmpConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Sends a session's H.264 and AAC frames as they are to a url (rtmp://) with FFmpeg's FLV muxer,
 * from a key frame on once the codec config is known, in ms from that frame. It ends when stopped,
 * when the session stops or when a write fails; then onEnd runs.
 */
public class MediaWriter implements FrameListener, Runnable {

    private static final Logger log = LoggerFactory.getLogger(MediaWriter.class);
    private static final AVRational MS = av_make_q(1, 1000);
    private static final MediaFrame END = new AudioFrame(null, new byte[0], 0, 0);

    private final MediaSession session;
    private final String url;
    private final Runnable onEnd;
    private final BlockingQueue<MediaFrame> frames = new LinkedBlockingQueue<>();
    private final long[] lastDts = new long[2];
    private volatile boolean stopped;
    private final AVIOInterruptCB.Callback_Pointer interrupt = new AVIOInterruptCB.Callback_Pointer() {
        @Override
        public int call(Pointer opaque) {
            return stopped ? 1 : 0;
        }
    };

    public MediaWriter(MediaSession session, String url, Runnable onEnd) {
        this.session = session;
        this.url = url;
        this.onEnd = onEnd;
        session.addListener(this);
        Thread thread = new Thread(this, "MediaWriter-" + session.getName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        frames.add(frame);
    }

    @Override
    public void onStop(MediaSession session) {
        stop();
    }

    public void stop() {
        stopped = true;
        session.removeListener(this);
        frames.add(END);
    }

    @Override
    public void run() {
        AVFormatContext output = null;
        long base = 0;
        try {
            for (MediaFrame frame = frames.take(); frame != END && !stopped; frame = frames.take()) {
                if (output == null) {
                    if (frame.getFrameType() != FrameType.videoFrameKey || session.getSps() == null || session.getPps() == null
                            || session.getMediaClient().hasAudio() && session.getAudioConfig() == null) {
                        continue;
                    }
                    output = open();
                    if (output == null) {
                        break;
                    }
                    base = frame.getSyncTime();
                }
                if (write(output, frame, frame.getSyncTime() - base) < 0) {
                    log.warn("Can not write {} to {}", session.getName(), url);
                    break;
                }
            }
        } catch (InterruptedException e) {
            log.info("Writer of {} interrupted", session.getName());
        }
        if (output != null) {
            av_write_trailer(output);
            avio_closep(output.pb());
            avformat_free_context(output);
        }
        session.removeListener(this);
        log.info("Stopped writing {} to {}", session.getName(), url);
        onEnd.run();
    }

    /**
     * The output with an H.264 stream and, when the session has audio config, an AAC stream; null
     * when it can't be opened.
     */
    private AVFormatContext open() {
        AVFormatContext output = new AVFormatContext(null);
        avformat_alloc_output_context2(output, null, "flv", url);
        byte[] sps = session.getSps();
        SeqParamSet set = SpsCodec.parse(sps);
        AVCodecParameters video = avformat_new_stream(output, null).codecpar();
        video.codec_type(AVMEDIA_TYPE_VIDEO);
        video.codec_id(AV_CODEC_ID_H264);
        video.width((set.picWidthInMbsMinus1 + 1) * 16);
        video.height((2 - set.frameMbsOnlyFlag) * (set.picHeightInMapUnitsMinus1 + 1) * 16);
        ChannelBuffer record = RtmpConnection.avcConfig(sps, session.getPps());
        byte[] avcConfig = new byte[record.readableBytes()];
        record.readBytes(avcConfig);
        setExtradata(video, avcConfig);
        byte[] config = session.getAudioConfig();
        if (config != null) {
            CodecFormat codec = session.getAudioCodec();
            AVCodecParameters audio = avformat_new_stream(output, null).codecpar();
            audio.codec_type(AVMEDIA_TYPE_AUDIO);
            audio.codec_id(AV_CODEC_ID_AAC);
            audio.sample_rate(codec.getSampleRate());
            av_channel_layout_default(audio.ch_layout(), codec.getChannels());
            setExtradata(audio, config);
        }
        AVIOContext io = new AVIOContext(null);
        if (avio_open2(io, url, AVIO_FLAG_WRITE, new AVIOInterruptCB().callback(interrupt), null) < 0) {
            log.warn("Can not open {}", url);
            avformat_free_context(output);
            return null;
        }
        output.pb(io);
        if (avformat_write_header(output, (AVDictionary) null) < 0) {
            avio_closep(output.pb());
            avformat_free_context(output);
            return null;
        }
        return output;
    }

    private static void setExtradata(AVCodecParameters codec, byte[] data) {
        codec.extradata(new BytePointer(av_mallocz(data.length + AV_INPUT_BUFFER_PADDING_SIZE)).put(data));
        codec.extradata_size(data.length);
    }

    /**
     * Writes a frame decoded at the given ms: H.264 as length-prefixed NAL units, AAC raw. Frames
     * before the first key frame, or of a stream the output lacks, are left out.
     */
    private int write(AVFormatContext output, MediaFrame frame, long dts) {
        boolean video = frame instanceof H264Frame;
        int index = video ? 0 : 1;
        if (index >= output.nb_streams() || dts < lastDts[index]
                || !video && !RtmpConnection.AAC.equalsIgnoreCase(((AudioFrame) frame).getCodec().getName())) {
            return 0;
        }
        lastDts[index] = dts;
        byte[] data = frame.getData(false);
        AVPacket packet = av_packet_alloc();
        av_new_packet(packet, data.length);
        packet.data().put(data);
        packet.stream_index(index);
        packet.dts(dts);
        packet.pts(video ? dts + Math.max(0, frame.getTimestamp() / 90 - frame.getSyncTime()) : dts);
        packet.flags(frame.getFrameType() == FrameType.videoFrameKey ? AV_PKT_FLAG_KEY : 0);
        av_packet_rescale_ts(packet, MS, output.streams(index).time_base());
        int result = av_write_frame(output, packet);
        av_packet_free(packet);
        return result;
    }
}
