/*
 * Packs two H.264 test frames into RTP with RtpPacketizer and feeds each packet to a Depacketizer.
 * A frame must come out only after its last packet, with its timestamp and Annex B bytes
 * unchanged. FFDecoder must also decode it using the codec data the depacketizer attaches.
 */
package com.norvanix.media.rtp.frame.depacketizer;

import com.norvanix.media.codec.common.CodecContext;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.model.H264Frame;
import com.norvanix.media.rtp.frame.h264.parser.NalUtils;
import com.norvanix.media.rtp.packetizer.RtpPacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.test.H264TestFrames;
import com.norvanix.packet.RtpPacket;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DepacketizerTest {

    /**
     * The key frame (SPS, PPS and an IDR slice larger than a packet, so in FU-A fragments) and a P
     * frame go through RTP and come out whole, frame by frame, and decode.
     */
    @Test
    public void framesSurviveRtp() throws Exception {
        MockMediaClient client = new MockMediaClient("depacketizer-test");
        RtpPacketizer packetizer = new RtpPacketizer();
        Depacketizer depacketizer = new Depacketizer(new CodecContext(), client);
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        // Frame 0 is the key frame and frame 1 the P frame; their RTP timestamps are 0 and 3000.
        for (int i = 0; i < 2; i++) {
            byte[] annexB = H264TestFrames.getFrames()[i];
            H264Frame frame = new H264Frame(client);
            frame.addNalUnits(NalUtils.splitAnnexB(annexB));
            frame.setTimestamp(3000 * i);
            List<byte[]> packets = packetizer.packetize(frame);
            // The key frame splits into four packets and the P frame fits in one, so a change in
            // packet size or in the test frames changes these counts.
            Assert.assertEquals(i == 0 ? 4 : 1, packets.size());
            for (byte[] packet : packets) {
                // Polling before each push must give null: no frame is released before its last
                // packet has arrived.
                Assert.assertNull(depacketizer.poll());
                depacketizer.push(new RtpPacket(packet));
            }
            MediaFrame received = depacketizer.poll();
            Assert.assertEquals(3000 * i, received.getTimestamp());
            // getData(true) must give back the Annex B form that went in.
            Assert.assertArrayEquals(annexB, received.getData(true));
            Assert.assertNotNull(decoder.decode(received.getData(true), 3000 * i, 40 * i, 0, 0, received.getCodecData()));
        }
        decoder.close();
    }
}
