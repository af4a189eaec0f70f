/*
 * Stress-tests audio transcoding with two threads that endlessly decode Speex packets, resample
 * them from 16 kHz to 44.1 kHz and feed the result to an AAC encoder. The server is started once
 * before the test. Each pass of a thread's loop builds a fresh resampler and codecs, initialises
 * them, pushes every packet through, then closes all three. JUnit skips the class because of
 * @Ignore.
 */
package com.norvanix.codec.test;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.server.Server;

import java.io.IOException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore
public class AacEncodeStressTest {
    private static Logger logger = LoggerFactory.getLogger(AacEncodeStressTest.class);

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Test
    public void testConcurrentEncode() throws InterruptedException {
        // Each entry is handed to the Speex decoder as one encoded packet, in list order.
        final List<byte[]> keys = KeyTable.decodeKeys();

        Thread thread = null;
        for (int i = 0; i < 2; i++) {
            // Only the last thread started is kept here; the join below waits on it alone.
            thread = new Thread(() -> {
                while (true) {
                    Resampler resampler = ResamplerFactory.create(16000f, 44100f);
                    CodecFormat speexCodec = SpeexFactory.newSpeexCodec();
                    final CodecFormat aacCodec = AACFactory.create(new AudioSettings());
                    aacCodec.init();
                    speexCodec.init();

                    for (byte[] speexData : keys) {
                        try {
                            aacCodec.encode(resampler.resample(speexCodec.decode(speexData)));
                        } catch (CodecException e) {
                            e.printStackTrace();
                            // A codec error abandons the rest of the list for this pass, but the
                            // codecs are still closed below and the loop starts again.
                            break;
                        }
                    }

                    speexCodec.close();
                    aacCodec.close();
                    resampler.close();
                }

            });
            thread.start();
        }
        // The threads never leave their loops, so this join returns only if the waited thread dies
        // or the process is stopped.
        thread.join();

    }

}
