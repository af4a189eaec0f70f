/*
 * Checks that the H.264 decoder and encoder only hand back timestamps that were actually fed in,
 * once with OpenH264 and once with FFmpeg selected through global Settings. runTimestampCheck
 * feeds 60 frames (20 rounds of three test frames), corrupting some by reversing their bytes. It
 * tracks timestamps in three sets: inputs still pending at the decoder, corrupted inputs, and
 * inputs still pending at the encoder. Each returned syncTime must be pending and is removed;
 * leftovers are printed and counted against expected sizes.
 */
package com.norvanix.codec.test;

import com.norvanix.media.rtp.packet.header.RtpPacketHeader;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.media.transcoder.ffmpeg.test.H264TestFrames;
import com.norvanix.sdk.setting.Settings;

import java.util.HashSet;

import org.bouncycastle.util.Arrays;
import org.junit.Assert;
import org.junit.Test;

public class H264TimestampTest {
    @Test
    public void testOpenH264Timestamps() {
        // Settings are global, so each test sets every value it relies on before the shared check.
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf("JNI"));

        Settings.DECODER_PRIOTIRY.setValue("OPENH264");
        Settings.ENCODER_PRIOTIRY.setValue("OPENH264");
        runTimestampCheck();
    }

    @Test
    public void testFfmpegTimestamps() {
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf("JNI"));

        Settings.DECODER_PRIOTIRY.setValue("FF");
        Settings.ENCODER_PRIOTIRY.setValue("FF");
        runTimestampCheck();
    }


    private void runTimestampCheck() {
        // A 320x240 encoder with a group of pictures of 20 frames.
        EncoderConfig econf = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 320, 240, false, true);
        econf.setGopSize(20);

        DecoderConfig dconf = new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        FFDecoder decoder = FFCodecFactory.createDecoder(dconf);
        FFEncoder encoder = FFCodecFactory.createEncoder(econf);

        // Starts at 30000 and steps 3000 per frame, so the 60 frames carry 30000 up to 207000.
        long ctimestamp = 30000;
        HashSet<Long> decoderTimestamp = new HashSet<>();
        HashSet<Long> breakTimestamp = new HashSet<>();
        HashSet<Long> encoderTimestamp = new HashSet<>();

        for (int y = 0; y < 20; y++) {
            for (int i = 0; i < 3; i++) {
                byte[] data = H264TestFrames.getFrames()[i];
                // Rounds 0, 1, 6, 7 and 8 are corrupted: five rounds of three frames gives the 15
                // checked at the end.
                if (y < 2 || (y > 5 && y < 9)) {
                    //break file data
                    breakTimestamp.add(ctimestamp);
                    // Reversing the bytes keeps the length but makes the H.264 data undecodable.
                    data = Arrays.reverse(data);
                }


                try {
                    // Registered before decoding so an output for this same frame is found at
                    // once.
                    decoderTimestamp.add(ctimestamp);
                    DecoderResult decode = decoder.decode(data, ctimestamp, ctimestamp, 0, 0, RtpPacketHeader.videoFrameDelta);

                    if (decode != null) {
                        // The decoder may return null or a frame for an earlier input; any
                        // syncTime not pending means a timestamp was invented or reused, and the
                        // test fails.
                        if (decoderTimestamp.contains(decode.syncTime)) {
                            decoderTimestamp.remove(decode.syncTime);
                        } else {
                            //FAIL
                            Assert.fail("Sync time not found in decoder list: " + decode.syncTime);
                        }

                        // The decoded frame's time becomes pending for the encoder, which may also
                        // return output later or not at all.
                        encoderTimestamp.add(decode.syncTime);
                        TranscoderResult encode = encoder.encode(decode);

                        if (encode != null) {
                            if (encoderTimestamp.contains(encode.syncTime)) {
                                encoderTimestamp.remove(encode.syncTime);
                            } else {
                                //FAIL
                                Assert.fail("Sync time not found in encoder list: " + encode.syncTime);
                            }
                        }

                    }
                    // Advances only when decode and encode return without an exception; an
                    // exception fails the test anyway.
                    ctimestamp += 3000;

                } catch (Exception e) {
                    Assert.fail("Transcode error: " + e.getMessage());
                }

            }
        }
        // какие таймстемпы остались в декодере и ошибочно
        System.out.println("Remain decoderTimestamp: ");
        decoderTimestamp.stream().sorted().forEach(System.out::println);
        System.out.println("Remain  breakTimestamp: ");
        breakTimestamp.stream().sorted().forEach(System.out::println);
        System.out.println("Buggy encoderTimestamp: ");
        encoderTimestamp.stream().sorted().forEach(System.out::println);
        System.out.println("Not decoded timestamp: ");
        decoderTimestamp.stream().filter(timestamp -> !breakTimestamp.contains(timestamp)).sorted().forEach(System.out::println);


        System.out.println("decoderTimestamp: " + decoderTimestamp.size()
                + ",  breakTimestamp: " + breakTimestamp.size()
                + ", encoderTimestamp: " + encoderTimestamp.size());


        // Five corrupted rounds times three frames.
        Assert.assertEquals(15, breakTimestamp.size());
        // Every frame given to the encoder must have come back with its own timestamp.
        Assert.assertEquals(0, encoderTimestamp.size());


        // Counts inputs that never produced a decoded frame: 15 with FFmpeg, which matches the
        // corrupted frames, and 16 with OpenH264, one more.
        Assert.assertEquals(Settings.DECODER_PRIOTIRY.getValue().startsWith("FF") ? 15 : 16, decoderTimestamp.size());

    }
}
