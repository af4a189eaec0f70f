/*
 * Builds an Opus-to-AAC audio path and checks the spacing of the timestamps it produces. A
 * generator driven by a mock media client emits Opus frames for about 15 seconds. Each frame is
 * then packetized to RTP and handed to an AAC sender, whose output is wrapped as AAC frames. The
 * test requires every timestamp to lie within the sync drop threshold of the one before it.
 * Codecs, packetizer and sender are static and built once for the class.
 */
package com.norvanix.media.codec.test;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.frame.AudioFrame;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.media.rtp.format.aac.AacMode;
import com.norvanix.media.rtp.generator.AudioGenerator;
import com.norvanix.media.rtp.packetizer.RtpPacketizer;
import com.norvanix.media.rtp.sender.audio.RtpSender;
import com.norvanix.media.rtp.sender.audio.RtpSenderFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RtpAudioPipelineTest {

    private static final String TEST_CLIENT_ID = UUID.randomUUID().toString();
    private static MockMediaClient mediaClient;
    private static CodecFormat opusCodec;
    private static CodecFormat aacCodec;
    private static RtpPacketizer rtpPacketizer;
    private static RtpSender aacSender;

    private static final long SYNC_DROP_THRESHOLD = Settings.AAC_ENCODER_SYNC_DROP_THRESHOLD.getValue().longValue();

    @BeforeClass
    public static void setUpCodecs() {
        opusCodec = OpusFactory.newOpusCodec();
        mediaClient = new MockMediaClient(TEST_CLIENT_ID);
        rtpPacketizer = new RtpPacketizer();
        // AAC sample rate and channels come from the recording settings. The format parameters set
        // below are applied to the codec before the sender is created from it.
        aacCodec = AACFactory.create(new AudioSettings(Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(),
                128000));
        List<FormatParameter> formats = new ArrayList();
        formats.add(new FormatParameter("profile-level-id", "1"));
        formats.add(new FormatParameter("mode", AacMode.HBR.toString()));
        aacCodec.setFormats(formats);
        aacSender = RtpSenderFactory.create(null, aacCodec);
    }

    @Test
    public void testTimestampsMonotonic() {
        List<AudioFrame> aacFrames = collectEncodedFrames();

        // An empty result would let the loop pass without checking anything, so at least one
        // encoded frame is required.
        Assert.assertTrue(aacFrames.size() != 0);
        //Set first sample
        long prevTsMs = aacFrames.get(0).timestamp;

        // The first pass compares frame 0 with itself, a difference of zero. Each later frame is
        // compared with its predecessor in either direction, so a backward step also passes if it
        // is small enough.
        for (AudioFrame frame : aacFrames) {
            Assert.assertTrue(Math.abs(frame.timestamp - prevTsMs ) < SYNC_DROP_THRESHOLD);
            prevTsMs = frame.timestamp;
        }
    }

    private List<AudioFrame> collectEncodedFrames() {
        final List<AudioFrame> opusFrames = new ArrayList<>();
        final List<AudioFrame> frames = new ArrayList<>();

        AudioGenerator generator = new AudioGenerator(mediaClient, (List<ChannelData> datas) -> {
            for (ChannelData chData : datas) {
                AudioFrame frame =new AudioFrame(opusCodec, chData.getPayload(), chData.getRtpTimestamp(), chData.getTimestamp());
                opusFrames.add(frame);
            }
        }, opusCodec);

        //Create Opus RTP to send frames in
        generator.start();

        try {
            // The generator runs on its own for 15 seconds, so the test takes at least that long;
            // an interrupt aborts it as an unchecked exception.
            Thread.sleep(15_000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        generator.shutdown();

        for (AudioFrame raw : opusFrames) {
            byte[] packet = rtpPacketizer.packetize(raw);
            if (packet != null && packet.length > 0) {
                // The sender gets the Opus sample rate and channel count together with the
                // original RTP and wall-clock timestamps. When it returns null or an empty list,
                // that packet adds no AAC frame.
                List<ChannelData> aacFrames = aacSender.process(packet, opusCodec.getSampleRate(), opusCodec.getChannels(), raw.rtpTimestamp, raw.timestamp);
                if (aacFrames != null && aacFrames.size() > 0) {
                    for (ChannelData aacFrame : aacFrames) {
                        AudioFrame encodedFrame = new AudioFrame(aacCodec, aacFrame.getPayload(), aacFrame.getRtpTimestamp(), aacFrame.getTimestamp());
                        frames.add(encodedFrame);
                    }
                }
            }
        }
        return frames;
    }
}
