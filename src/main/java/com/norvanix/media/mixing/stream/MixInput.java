package com.norvanix.media.mixing.stream;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.rtp.decoder.AudioPacketDecoder;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;

/**
 * A stream's audio as an input of a mix: its chunks decoded to mono PCM of the mix's rate, each
 * placed right after the one before unless its time is more than RESYNC_MS away from there.
 */
public class MixInput {

    private static final long RESYNC_MS = 100;
    private final int rate;
    private final AudioPacketDecoder decoder = new AudioPacketDecoder();
    private Resampler resampler;
    private long next = -1;

    public MixInput(int rate) {
        this.rate = rate;
    }

    /**
     * The PCM of a chunk (its timestamp in ms), null when it does not decode.
     */
    public MixChunk toMixChunk(AudioChunk chunk) {
        byte[] pcm = decoder.decode(chunk);
        if (pcm == null) {
            return null;
        }
        if (resampler == null) {
            resampler = new Resampler(AV_SAMPLE_FMT_S16, chunk.codec.getSampleRate(), chunk.codec.getChannels(), AV_SAMPLE_FMT_S16, rate, 1);
        }
        pcm = resampler.resample(pcm);
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        long start = TimeUtils.toSamples(chunk.timestamp, rate);
        if (next < 0 || Math.abs(start - next) > TimeUtils.toSamples(RESYNC_MS, rate)) {
            next = start;
        }
        MixChunk mixChunk = new MixChunk(next, samples);
        next += samples.length;
        return mixChunk;
    }

    public void close() {
        decoder.close();
        if (resampler != null) {
            resampler.close();
        }
    }
}
