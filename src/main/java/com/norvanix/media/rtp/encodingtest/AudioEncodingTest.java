/*
 * Sends the same zero-filled 1920-byte buffer through an RTP sender, built from a mock client and
 * an mpeg4-generic 48000 Hz codec format, in a loop that never returns.
 */
package com.norvanix.media.rtp.encodingtest;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.sender.core.RtpSender;
import com.norvanix.media.rtp.sender.core.RtpSenderFactory;
import com.norvanix.media.test.mock.MockMediaClient;

import java.util.Arrays;

public class AudioEncodingTest {
    public void runEncodingTest() {
        byte[] samples = new byte[1920];
        Arrays.fill(samples, (byte) 0);
        CodecFormat codecFormat = CodecFactory.create("test", false, StreamMode.STREAMING)
                .configure("mpeg4-generic", 48000);
        RtpSender rtpSender = RtpSenderFactory.create(new MockMediaClient("audio-encoding-test"), codecFormat);
        rtpSender.setSampleRate(48000);
        // Starts one step in: each pass adds 960 samples, which at 48000 Hz is 20 ms, so the sync
        // time step of 20 stays in line.
        long timestamp = 960;
        long syncTime = 20;
        while(true) {
            rtpSender.sendFrame(samples, 48000, 1, timestamp, syncTime);
            timestamp = timestamp + 960;
            syncTime = syncTime + 20;
        }

    }
}
