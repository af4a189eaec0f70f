package com.norvanix.server.remote.stream;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.session.MediaSession;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmp.rtmp.server.RtmpConnection;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.Pointer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Reads the H.264 and AAC of a url (rtmp://, a file) with FFmpeg and publishes them as they are
 * into a session, in real time; a looping reader starts a file again at its end. The session
 * becomes PUBLISHING once the url is open; when the reader ends or is stopped, the session is
 * unpublished and onEnd runs.
 */
public class MediaReader implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MediaReader.class);
    private static final AVRational MS = av_make_q(1, 1000);

    private final String url;
    private final MediaSession session;
    private final boolean loop;
    private final Runnable onEnd;
    private volatile boolean stopped;
    private final AVIOInterruptCB.Callback_Pointer interrupt = new AVIOInterruptCB.Callback_Pointer() {
        @Override
        public int call(Pointer opaque) {
            return stopped ? 1 : 0;
        }
    };
    private int nalLengthSize;
    private CodecFormat aac;

    public MediaReader(String url, MediaSession session, boolean loop, Runnable onEnd) {
        this.url = url;
        this.session = session;
        this.loop = loop;
        this.onEnd = onEnd;
        Thread thread = new Thread(this, "MediaReader-" + session.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        AVFormatContext input = avformat_alloc_context();
        input.interrupt_callback().callback(interrupt);
        if (avformat_open_input(input, url, null, null) < 0) {
            log.warn("Can not open {}", url);
        } else {
            session.getStream().setStatus(StreamStatus.PUBLISHING);
            read(input);
            avformat_close_input(input);
        }
        log.info("Stopped reading {} into {}", url, session.getName());
        WCS4Handler.unpublish(session);
        onEnd.run();
    }

    private void read(AVFormatContext input) {
        AVPacket packet = av_packet_alloc();
        long start = 0;
        long first = Long.MIN_VALUE;
        long offset = 0;
        long last = 0;
        while (!stopped) {
            if (av_read_frame(input, packet) < 0) {
                if (!loop || stopped || av_seek_frame(input, -1, 0, AVSEEK_FLAG_BACKWARD) < 0) {
                    break;
                }
                offset = last + 40;
                continue;
            }
            AVStream stream = input.streams(packet.stream_index());
            long dts = av_rescale_q(packet.dts() == AV_NOPTS_VALUE ? packet.pts() : packet.dts(), stream.time_base(), MS);
            long pts = packet.pts() == AV_NOPTS_VALUE ? dts : av_rescale_q(packet.pts(), stream.time_base(), MS);
            if (first == Long.MIN_VALUE) {
                first = dts;
                start = System.currentTimeMillis();
            }
            long time = dts - first + offset;
            last = Math.max(last, time);
            long wait = start + time - System.currentTimeMillis();
            try {
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } catch (InterruptedException e) {
                break;
            }
            byte[] data = new byte[packet.size()];
            packet.data().get(data);
            push(stream.codecpar(), data, time + pts - dts, time);
            av_packet_unref(packet);
        }
        av_packet_free(packet);
    }

    /**
     * Publishes a packet presented and decoded at the given ms, once its stream's codec config is
     * known.
     */
    private void push(AVCodecParameters codec, byte[] data, long pts, long dts) {
        byte[] config = new byte[Math.max(0, codec.extradata_size())];
        if (config.length > 0) {
            codec.extradata().get(config);
        }
        if (codec.codec_id() == AV_CODEC_ID_H264) {
            if (nalLengthSize == 0 && config.length > 0) {
                nalLengthSize = RtmpConnection.setAvcConfig(session, ChannelBuffers.wrappedBuffer(config));
            }
            if (nalLengthSize > 0) {
                session.pushFrame(RtmpConnection.h264Frame(session, ChannelBuffers.wrappedBuffer(data), nalLengthSize, pts, dts));
            }
        } else if (codec.codec_id() == AV_CODEC_ID_AAC) {
            if (aac == null && config.length > 1) {
                aac = RtmpConnection.aacFormat(config);
                session.setAudioConfig(aac, config);
            }
            if (aac != null) {
                session.pushFrame(new AudioFrame(aac, data, dts * aac.getSampleRate() / 1000, dts));
            }
        }
    }
}
