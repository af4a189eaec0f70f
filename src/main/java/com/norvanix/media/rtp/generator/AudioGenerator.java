/*
 * Produces a 440 Hz sine as 16-bit little-endian PCM in 20 ms chunks on one scheduled thread and
 * passes each chunk through the codec's encoder to the consumer. A running sample count carries
 * phase and timestamp from chunk to chunk, keeping the tone continuous. start must come before
 * shutdown, which stops the schedule before closing the codec.
 */
package com.norvanix.media.rtp.generator;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Generates a 440 Hz tone in real time, encodes it to a codec every 20 ms and hands the frames to
 * a consumer; a frame's timestamp is its time in ms from the start, its RTP timestamp samples.
 */
public class AudioGenerator {

    private static final int FRAME_MS = 20;
    private final Logger log;
    private final Consumer<List<ChannelData>> consumer;
    private final CodecFormat codec;
    private ScheduledExecutorService executor;
    private long startTime;
    /**
     * Samples per channel generated so far, advanced only by generate.
     */
    private long samples;

    public AudioGenerator(MediaClient client, Consumer<List<ChannelData>> consumer, CodecFormat codec) {
        this.log = client.getWCSClient().getLogger("AudioGenerator");
        this.consumer = consumer;
        this.codec = codec.clone();
    }

    public void start() {
        startTime = System.currentTimeMillis();
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this::generate, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private void generate() {
        int rate = codec.getSampleRate();
        int channels = codec.getChannels();
        // E.g. at 48000 Hz, 960 samples per channel; stereo then needs 960 * 2 * 2 = 3840 bytes.
        int count = rate * FRAME_MS / 1000;
        byte[] pcm = new byte[count * 2 * channels];
        for (int i = 0; i < count * channels; i++) {
            // i / channels gives every channel of an interleaved frame the same sample index; 8000
            // is the amplitude out of 32767.
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i / channels) / rate));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        // The chunk's start time: e.g. at 48000 Hz after 2880 samples, startTime + 60 ms.
        long timeMs = startTime + samples * 1000 / rate;
        samples += count;
        try {
            consumer.accept(new ArrayList<>(codec.getEncoder().encode(pcm, rate, channels, timeMs)));
        } catch (CodecException e) {
            log.warn(e.getMessage());
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Waits up to one second for a running generate before the codec is closed.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        codec.close();
    }
}
