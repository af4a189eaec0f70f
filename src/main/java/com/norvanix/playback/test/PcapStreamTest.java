/*
 * Replays each .pcap file found in two media directories through a DecodingCountChannel and judges
 * from its counters whether the H264 stream decodes. Every file in the valid directory must pass,
 * and at least one file in the broken directory must fail. Each file gets its own decoder and
 * channel, fed on a serving thread that is joined before the counts are read.
 */
package com.norvanix.playback.test;

import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.tools.rtsp.Source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Test;

public class PcapStreamTest {
    private final int zero = 0;
    private final String pcapSuffix = ".pcap";
    /**
     * Minimum share of received frames that must decode; used by the check in allSourcesDecoded.
     */
    private final double passRatio = 0.9;
    private final String validPcapDir = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/rtspH264");
    private final String brokenPcapDir = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/rtspH264broken");

    @Test
    public void testValidStreams() throws IOException, InterruptedException {
        Assert.assertTrue(allSourcesDecoded(listPcapSources(validPcapDir)));
    }

    @Test
    public void testBrokenStreams() throws IOException, InterruptedException {
        // If the broken directory holds no .pcap files, allSourcesDecoded returns true and this
        // assertion fails.
        Assert.assertFalse(allSourcesDecoded(listPcapSources(brokenPcapDir)));
    }

    private boolean allSourcesDecoded(List<Source> sources) throws InterruptedException {
        for (Source source : sources) {
            DecoderConfig config = new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, false, "FF");
            DecodingCountChannel decodingCountChannel = new DecodingCountChannel(config);
            Thread rtpServingThread = source.getStream().createServingThread(decodingCountChannel, false);
            rtpServingThread.start();
            // join waits until the stream has been fully served, so the counters read below are
            // final and visible to this thread.
            rtpServingThread.join();
            decodingCountChannel.close();
            // A source fails if no frame arrived or fewer than 90 percent decoded: with 100 frames
            // received, 89 decoded fails because 90 > 89, while 90 decoded passes. The loop stops
            // at the first failing source.
            if (decodingCountChannel.getReceivedFrames() == zero || decodingCountChannel.getReceivedFrames() * passRatio > decodingCountChannel.getDecodedFrames()) {
                return false; //at least one stream failed
            }
        }
        return true; //all streams decoded
    }


    private List<Source> listPcapSources(String dirPath) throws IOException {
        List<Source> sources = new ArrayList<>();
        // try-with-resources closes the directory stream; only regular files ending in .pcap are
        // kept, in whatever order the listing returns them.
        try (Stream<Path> paths = Files.list(Paths.get(dirPath))) {
            paths
                .filter(Files::isRegularFile)
                .filter(path -> path.toString().endsWith(pcapSuffix))
                .forEach(path -> {
                    try {
                        sources.add(new Source(path, 0, true));
                    } catch (IOException e) {
                        // forEach cannot throw the checked IOException, so it is wrapped and
                        // aborts the listing.
                        throw new RuntimeException("Error during parsing .pcap", e);
                    }
                });
        }
        return sources;
    }

}
