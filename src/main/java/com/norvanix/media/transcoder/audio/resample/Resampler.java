/*
 * Wraps one FFmpeg SwrContext that converts audio from a fixed input format, rate and channel
 * count to a fixed output one. The constructor builds default channel layouts from the counts,
 * then configures and initialises the context. convert works on caller-supplied plane pointers,
 * while resample wraps it for byte arrays of 2-byte interleaved samples. The context keeps filter
 * state between calls, and close must be the last call.
 */
package com.norvanix.media.transcoder.audio.resample;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.swresample.swr_alloc_set_opts2;
import static org.bytedeco.ffmpeg.global.swresample.swr_convert;
import static org.bytedeco.ffmpeg.global.swresample.swr_free;
import static org.bytedeco.ffmpeg.global.swresample.swr_get_out_samples;
import static org.bytedeco.ffmpeg.global.swresample.swr_init;

/**
 * Converts audio between sample formats, rates and channel counts (FFmpeg's swresample).
 */
public class Resampler {

    private final SwrContext swr;
    private final int inChannels;
    private final int outChannels;

    public Resampler(int inFormat, int inRate, int inChannels, int outFormat, int outRate, int outChannels) {
        this.inChannels = inChannels;
        this.outChannels = outChannels;
        AVChannelLayout in = new AVChannelLayout();
        AVChannelLayout out = new AVChannelLayout();
        // Default layouts follow only the channel count, e.g. 2 gives stereo.
        av_channel_layout_default(in, inChannels);
        av_channel_layout_default(out, outChannels);
        swr = new SwrContext(null);
        // A failed configuration and a failed initialisation both throw, so construction never
        // returns an uninitialised context.
        if (swr_alloc_set_opts2(swr, out, outFormat, outRate, in, inFormat, inRate, 0, null) < 0 || swr_init(swr) < 0) {
            throw new IllegalArgumentException("Can't convert audio " + inRate + "/" + inChannels + " to " + outRate + "/" + outChannels);
        }
    }

    /**
     * Converts count input samples (planes in) into out, which has room for room samples; returns
     * the samples written.
     */
    public int convert(PointerPointer out, int room, PointerPointer in, int count) {
        return swr_convert(swr, out, room, in, count);
    }

    /**
     * Converts 16-bit interleaved PCM into 16-bit interleaved PCM.
     */
    public byte[] resample(byte[] pcm) {
        // Samples per channel: 1920 bytes of mono give 960.
        int count = pcm.length / 2 / inChannels;
        // An upper bound for the output, counting samples still buffered in the context.
        int room = swr_get_out_samples(swr, count);
        try (BytePointer in = new BytePointer(pcm); BytePointer out = new BytePointer((long) room * 2 * outChannels);
             PointerPointer<BytePointer> inPlane = new PointerPointer<BytePointer>(1).put(0, in);
             PointerPointer<BytePointer> outPlane = new PointerPointer<BytePointer>(1).put(0, out)) {
            int samples = convert(outPlane, room, inPlane, count);
            // A negative result from swr_convert yields an empty array rather than an exception.
            byte[] result = new byte[Math.max(samples, 0) * 2 * outChannels];
            out.get(result);
            return result;
        }
    }

    public void close() {
        swr_free(swr);
    }
}
