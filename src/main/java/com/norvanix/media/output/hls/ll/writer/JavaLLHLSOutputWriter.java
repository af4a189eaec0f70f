/*
 * A low-latency HLS writer that reuses the base writer with 1000 ms segments. Its playlist keeps
 * 12 segments and advertises delta updates. Each segment is reshaped by IOSSegmentShaper before
 * the base write muxes it.
 */
package com.norvanix.media.output.hls.ll.writer;

import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.hls.AbstractPlaylist;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.ll.IOSSegmentShaper;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.sdk.client.MediaClient;

import java.util.List;

/**
 * The low-latency HLS writer: segments of about a second whose key frames {@link IOSSegmentShaper}
 * reshapes, in a longer playlist whose delta update (a request with _HLS_skip) skips the segments
 * more than six target durations from its end (EXT-X-SERVER-CONTROL CAN-SKIP-UNTIL).
 */
public class JavaLLHLSOutputWriter extends JavaHLSOutputWriter {

    private final IOSSegmentShaper shaper;

    public JavaLLHLSOutputWriter(MediaClient client, String playlistDir, String playlistName, AudioConfig audioConfig,
                                 VideoConfig videoConfig, FFOutputWriterListener listener) {
        super(client, playlistDir, playlistName, audioConfig, videoConfig, listener, 1000, new AbstractPlaylist(12) {
            @Override
            protected String tags(long targetDuration) {
                // With a target of 1 s this is CAN-SKIP-UNTIL=6, in seconds.
                return "#EXT-X-VERSION:9\n#EXT-X-SERVER-CONTROL:CAN-SKIP-UNTIL=" + 6 * targetDuration + "\n";
            }

            @Override
            protected int skippable(List<ISegment> listed, long targetDuration) {
                // Segment durations are in ms and the target is in seconds, hence 6000. For 12
                // segments of 1000 ms and a target of 1, the total of 12000 drops by 1000 per skip
                // until it reaches 6000, so 6 are skipped.
                long remaining = listed.stream().mapToLong(ISegment::getDuration).sum();
                int skipped = 0;
                for (ISegment segment : listed) {
                    if (remaining <= 6000 * targetDuration) {
                        break;
                    }
                    remaining -= segment.getDuration();
                    skipped++;
                }
                return skipped;
            }
        });
        shaper = new IOSSegmentShaper(client);
    }

    @Override
    protected void write(ISegment segment) {
        // The segment is reshaped before the muxer reads its tasks.
        shaper.shape(segment);
        super.write(segment);
    }
}
