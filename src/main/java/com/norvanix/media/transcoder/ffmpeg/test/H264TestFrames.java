package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;

import java.nio.ByteBuffer;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

/**
 * Three H.264 frames (Annex B) of a moving 320x240 picture, made by the project's encoder: a key
 * frame with SPS and PPS, then two P frames.
 */
public class H264TestFrames {

    private static byte[][] frames;

    public static synchronized byte[][] getFrames() {
        if (frames == null) {
            FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 320, 240, false, true));
            frames = new byte[3][];
            for (int i = 0; i < frames.length; i++) {
                ByteBuffer picture = ByteBuffer.allocateDirect(320 * 240 * 3 / 2);
                for (int p = 0; p < picture.capacity(); p++) {
                    picture.put(p, (byte) (p < 320 * 240 ? p % 320 + p / 320 + 8 * i : 128));
                }
                frames[i] = encoder.encode(new DecoderResult(40 * i, 320, 240, AV_PIX_FMT_YUV420P, picture)).data;
            }
            encoder.close();
        }
        return frames;
    }
}
