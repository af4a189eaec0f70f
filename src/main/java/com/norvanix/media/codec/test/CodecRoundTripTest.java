/*
 * Round-trips synthetic RTP frames through a JitterBuffer for G.711 A-law and µ-law, Opus, G.729BA
 * and AAC, and checks what comes back out. Each case generates frames with consecutive sequence
 * numbers and timestamps, puts them all in, then polls until the buffer returns null. If the
 * output count equals the input count, each frame must equal its input; otherwise the output is
 * checked as a run of 20 ms frames.
 */
package com.norvanix.media.codec.test;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.g729ba.G729BAFactory;
import com.norvanix.media.codec.audio.opus.x86.Opus;
import com.norvanix.media.rtp.jitter.JitterBuffer;
import com.norvanix.media.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;

/**
 * Test different codecs with special input data
 */
public class CodecRoundTripTest {

    private final long SSRC = 13816816L;
    private final int FRAME_DURATION_MS = 20;
    private final long ONE_SECOND_MS = 1000L;
    private Logger logger;
    private JitterBuffer jitterBuffer = new JitterBuffer(logger);

    @Test
    public void testCodecFrameRoundTrip() {
        //Test G711A
        G711Alaw codec = new G711Alaw();
        // Expected counts are total duration over 20 ms: 2×20 ms stays 2 frames, 3×60 ms = 180 ms
        // gives 9, 2×70 ms = 140 ms gives 7 and 4×125 ms = 500 ms gives 25.
        checkCodecRoundTrip(codec, 20, 2, 2);
        checkCodecRoundTrip(codec, 60, 3, 9);
        checkCodecRoundTrip(codec, 70, 2, 7);
        checkCodecRoundTrip(codec, 125, 4, 25);

        //Test G711U
        G711Ulaw uLaw = new G711Ulaw();
        checkCodecRoundTrip(uLaw, 20, 2, 2);
        checkCodecRoundTrip(uLaw, 60, 3, 9);
        checkCodecRoundTrip(uLaw, 70, 2, 7);
        checkCodecRoundTrip(uLaw, 125, 4, 25);

        //Test opus
        Opus opusCodec = new Opus();

        // For Opus, G.729BA and AAC the expected count equals the input count, so these cases take
        // the equality branch, not the 20 ms timestamp checks.
        checkCodecRoundTrip(opusCodec, 70, 2, 2);

        checkCodecRoundTrip(opusCodec, 125, 4, 4);

        //Test G729BA
        CodecFormat g729BACodec = G729BAFactory.newG729BACodec();
        checkCodecRoundTrip(g729BACodec, 70, 2, 2);
        checkCodecRoundTrip(g729BACodec, 125, 4, 4);

        //Test AAC
        CodecFormat aac = AACFactory.create(new AudioSettings());
        checkCodecRoundTrip(aac, 70, 2, 2);
        checkCodecRoundTrip(aac, 125, 4, 4);

    }

    // Output frames are expected either unchanged or repacketized into 20 ms frames
    private void checkCodecRoundTrip(CodecFormat codec, int frameDuration, int sourceFrameCount, int roundTripSize) {
        // The buffer field is shared by every call, so it is reset to drop what the previous case
        // left, and codec and frame duration are set before any put.
        jitterBuffer.reset();
        jitterBuffer.setCodec(codec);
        jitterBuffer.setFrameDuration(frameDuration);
        //Start absolute ts not zero
        List<ChannelData> rtpInputFrames = generateFrames(codec, frameDuration, sourceFrameCount);
        List<ChannelData> rtpOutputFrames = new ArrayList<>();

        for ( ChannelData data : rtpInputFrames) {
            jitterBuffer.put(data);
        }

        ChannelData rtpFrame = jitterBuffer.poll();
        while (rtpFrame != null) {
            rtpOutputFrames.add(rtpFrame);
            rtpFrame = jitterBuffer.poll();
        }

        Assert.assertEquals(roundTripSize, rtpOutputFrames.size());
        // A changed count means the buffer repacketized, so frames can't be compared to inputs;
        // only sequence, SSRC, size and timing are checked.
        if (sourceFrameCount != roundTripSize) {
            for (int i = 0; i < roundTripSize; i++) {
                assertFrameTimestamps(codec, rtpOutputFrames, i);
            }
        } else {
            for (int i = 0; i < roundTripSize; i++) {
                Assert.assertEquals(rtpInputFrames.get(i), rtpOutputFrames.get(i));
            }
        }
    }

    private List<ChannelData> generateFrames(CodecFormat codec, int frameDuration, int sourceFrameCount) {
        List<ChannelData> rtpInputFrames = new ArrayList<>();
        for (int i = 0; i < sourceFrameCount; i++) {
            ChannelData rtpInputFrame = new ChannelData();
            rtpInputFrame.setSequenceNumber(i + 1);
            // Frame i starts at 1000 ms plus i frame durations, e.g. 1000, 1060 and 1120 ms for
            // three 60 ms frames, so no frame starts at zero.
            long frameStartMillis = ONE_SECOND_MS + frameDuration * i;
            rtpInputFrame.setTimestamp(frameStartMillis);
            rtpInputFrame.setRtpTimestamp(TimeUtils.toRtpTimestamp(frameStartMillis, codec.getSampleRate()));
            rtpInputFrame.setSsrc(SSRC);
            rtpInputFrame.setPayloadType(codec.getPt());
            rtpInputFrame.setMarker(true);
            // The payload is one byte per sample for the frame's length, e.g. 160 zero bytes for
            // 20 ms at a reported 8000 Hz.
            rtpInputFrame.setPayload(new byte[(frameDuration * codec.getSampleRate()/1000)]);
            rtpInputFrames.add(rtpInputFrame);
        }

        return rtpInputFrames;
    }

    private void assertFrameTimestamps(CodecFormat codec, List<ChannelData> frames, int index) {
        ChannelData firstFrame = frames.get(0);
        ChannelData indexedFrame = frames.get(index);

        // These are Java assert statements, so they run only with assertions enabled. They expect
        // sequence numbers renumbered from 1 and each frame to hold exactly 20 ms of samples.
        assert indexedFrame.getSequenceNumber() == index + 1;
        assert indexedFrame.getSsrc() == SSRC;
        assert indexedFrame.getSampleCount() == (FRAME_DURATION_MS * codec.getSampleRate() / 1000);
        // RTP and wall-clock offsets from the first frame must grow by 20 ms per index, e.g. index
        // 3 at 8000 Hz is 480 ticks and 60 ms.
        assert indexedFrame.getRtpTimestamp() - firstFrame.getRtpTimestamp() ==
                (index * FRAME_DURATION_MS * codec.getSampleRate() / 1000);
        assert indexedFrame.getTimestamp() - firstFrame.getTimestamp() ==
                (index * FRAME_DURATION_MS);
    }
}
