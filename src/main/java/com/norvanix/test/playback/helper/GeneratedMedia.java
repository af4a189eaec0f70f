/*
 * The constructor sets the session's AAC audio config and starts an AudioGenerator whose frames
 * are pushed as AAC audio frames. It also schedules picture every 40 ms on its own thread. Each
 * picture fills a YUV420P frame, encodes it with an FFmpeg H.264 encoder and pushes the resulting
 * NAL units as an H264Frame. stop shuts both down once and closes the encoders afterward.
 */
package com.norvanix.test.playback.helper;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.generator.AudioGenerator;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

/**
 * Media made and encoded by the project's codecs, pushed into a session in real time: a moving
 * 320x240 picture at 25 fps in H.264 (a key frame each second) and a 440 Hz tone in AAC.
 */
class GeneratedMedia {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    /**
     * 40 ms per picture gives 25 fps.
     */
    private static final int FRAME_MS = 40;

    private final MediaSession session;
    private final FFEncoder encoder;
    /**
     * AAC at 44100 Hz, one channel, 64000 bit/s.
     */
    private final CodecFormat aac = AACFactory.create(new AudioSettings(44100, 1, 64000));
    private final AudioGenerator tone;
    private final ScheduledExecutorService video = Executors.newSingleThreadScheduledExecutor();
    private int pictures;

    GeneratedMedia(MediaSession session) throws CodecException {
        this.session = session;
        session.setAudioConfig(aac, aac.getEncoderExtradata());
        EncoderConfig config = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, WIDTH, HEIGHT, false, true);
        // A GOP of 1000/40 = 25 pictures gives one key frame per second.
        config.setGopSize(1000 / FRAME_MS);
        encoder = FFCodecFactory.createEncoder(config);
        tone = new AudioGenerator(new MockMediaClient(session.getName()), frames -> {
            for (ChannelData frame : frames) {
                // Each AAC frame keeps the generator's RTP timestamp and timestamp.
                session.pushFrame(new AudioFrame(aac, frame.getPayload(), frame.getRtpTimestamp(), frame.getTimestamp()));
            }
        }, aac);
        tone.start();
        video.scheduleAtFixedRate(this::picture, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private void picture() {
        // YUV420P takes 1.5 bytes per pixel: 76800 luma bytes, then 38400 chroma bytes, 115200 in
        // all.
        ByteBuffer picture = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 3 / 2);
        for (int i = 0; i < picture.capacity(); i++) {
            // Luma is a diagonal ramp of column plus row, shifted by 4 per picture and wrapped to
            // a byte, so the image moves. Chroma stays at 128, so there is no colour.
            picture.put(i, (byte) (i < WIDTH * HEIGHT ? i % WIDTH + i / WIDTH + 4 * pictures : 128));
        }
        pictures++;
        TranscoderResult encoded = encoder.encode(new DecoderResult(System.currentTimeMillis(), WIDTH, HEIGHT, AV_PIX_FMT_YUV420P, picture));
        // Nothing is pushed when the encoder returns no output for a picture.
        if (encoded != null) {
            // syncTime is in milliseconds, so multiplying by 90 gives the 90 kHz RTP clock of
            // video.
            H264Frame frame = new H264Frame(session.getMediaClient(), encoded.syncTime * 90, 0);
            frame.setSyncTime(encoded.syncTime);
            frame.addNalUnits(NalUtils.splitAnnexB(encoded.data));
            session.pushFrame(frame);
        }
    }

    void stop() {
        // A second stop returns here, so the encoders are closed once.
        if (video.isShutdown()) {
            return;
        }
        tone.shutdown();
        video.shutdown();
        try {
            // Waits for a running picture task, so the encoder isn't closed while that task uses
            // it.
            video.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        encoder.close();
        aac.close();
    }
}
