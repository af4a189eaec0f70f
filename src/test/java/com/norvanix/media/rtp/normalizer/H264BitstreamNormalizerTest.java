/*
 * Feeds a sequence of H264Frames through the normalizer from NormalizerFactory and collects every
 * frame released after each feed. It then checks the NAL types of each output frame and that
 * timestamps and sync times strictly rise. It also checks that the SPS written out carries the
 * configured max_dec_frame_buffering.
 */
package com.norvanix.media.rtp.normalizer;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.model.H264Frame;
import com.norvanix.media.rtp.frame.h264.model.NalUnit;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.ffmpeg.test.H264TestFrames;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.Test;

public class H264BitstreamNormalizerTest {

    private final MockMediaClient client = new MockMediaClient("normalizer-test");

    /**
     * SPS and PPS come alone, then key frames without them, P frames (one with the sync time of
     * the frame before) and a frame of SEI only.
     */
    @Test
    public void keyFramesLeadWithParameterSetsInTimeOrder() {
        // Elements 0 and 1 are taken as SPS and PPS and element 2 as the IDR slice; the expected
        // type lists "7,8,5" rely on that order.
        List<NalUnit> key = NalUtils.splitAnnexB(H264TestFrames.getFrames()[0]);
        NalUnit p = NalUtils.splitAnnexB(H264TestFrames.getFrames()[1]).get(0);
        // A single hand-built NAL unit standing for the SEI-only frame.
        NalUnit sei = new NalUnit(ChannelBuffers.wrappedBuffer(new byte[]{6, 5, 1, 0, (byte) 0x80}));
        // Sync times 0, 0, 40, 40, 80 and 120 give timestamps 0, 0, 3600, 3600, 7200 and 10800.
        List<H264Frame> input = List.of(frame(0, key.get(0), key.get(1)), frame(0, key.get(2)), frame(40, p),
                frame(40, p), frame(80, sei), frame(120, key.get(2)));
        // The setting is 2 only while the normalizer is created and -1 afterwards, so the final
        // assertion of 2 requires the normalizer to read it at creation.
        Settings.H264_SPS_MAX_DEC_FRAME_BUFFERING.setValue(2);
        Normalizer normalizer = NormalizerFactory.create(client, input.get(0));
        Settings.H264_SPS_MAX_DEC_FRAME_BUFFERING.setValue(-1);
        List<MediaFrame> output = new ArrayList<>();
        for (H264Frame frame : input) {
            normalizer.feed(frame);
            // Drains every frame ready after each feed until poll gives null.
            for (MediaFrame out = normalizer.poll(); out != null; out = normalizer.poll()) {
                output.add(out);
            }
        }

        // Six inputs give four outputs. The lone parameter sets join the first IDR, and the last
        // IDR gains parameter sets it arrived without. Two outputs carry only type 1, and none is
        // SEI alone.
        Assert.assertEquals(List.of("7,8,5", "1", "1", "7,8,5"), output.stream().map(this::types).toList());
        // Strict increase means the P frame that repeats sync time 40 cannot come out with the
        // same times as the one before.
        for (int i = 1; i < output.size(); i++) {
            Assert.assertTrue(output.get(i).getTimestamp() > output.get(i - 1).getTimestamp());
            Assert.assertTrue(output.get(i).getSyncTime() > output.get(i - 1).getSyncTime());
        }
        // The first NAL unit of the last output is its SPS.
        byte[] sps = ((H264Frame) output.get(3)).getNalUnits().get(0).getBytes();
        Assert.assertEquals(2, SpsCodec.parse(sps).vui.maxDecFrameBuffering);
    }

    private H264Frame frame(long syncTime, NalUnit... units) {
        H264Frame frame = new H264Frame(client);
        frame.addNalUnits(List.of(units));
        frame.setSyncTime(syncTime);
        // 90 timestamp ticks per sync-time unit; for example, 40 gives 3600.
        frame.setTimestamp(90 * syncTime);
        return frame;
    }

    /**
     * Joins the NAL unit types with commas, for example "7,8,5".
     */
    private String types(MediaFrame frame) {
        return String.join(",", ((H264Frame) frame).getNalUnits().stream().map(unit -> "" + unit.getType()).toList());
    }
}
