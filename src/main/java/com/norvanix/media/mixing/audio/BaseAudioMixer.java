package com.norvanix.media.mixing.audio;

import com.norvanix.common.packet.AudioPacket;
import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.mixer.MixerContext;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.mixer.queue.SourceQueue;
import com.norvanix.media.mixing.stream.MixChunk;
import com.norvanix.media.mixing.stream.MixInput;
import com.norvanix.media.transcoder.ffmpeg.FFAudioCodec;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes its inputs' PCM (mono, OUTPUT_SAMPLE_RATE) from syncTime up to the mix time, sample by
 * sample, and encodes it to the codec that AudioCodecSelector finds, in audioMixerOutputChannels.
 */
public abstract class BaseAudioMixer {

    public static final int OUTPUT_SAMPLE_RATE = 48000;
    private static final Logger log = LoggerFactory.getLogger(BaseAudioMixer.class);
    protected final Object lock = new Object();
    protected final Encoder encoder;
    protected boolean running = true;
    /**
     * The time (ms) the audio mixed next starts at, -1 before the first mix.
     */
    protected long syncTime = -1;
    protected int sn;
    private long mixTime;

    /**
     * The encoder of the mixed PCM.
     */
    protected static class Encoder {

        public final FFAudioCodec codec;

        Encoder(FFAudioCodec codec) {
            this.codec = codec;
        }
    }

    protected BaseAudioMixer(MediaClient mediaClient, MixerListener mixerListener, MixerContext mixerContext, MixerConfig mixerConfig) {
        CodecFormat format = AudioCodecSelector.findCodec(CodecFactory.create(null, true, StreamMode.STREAMING), mixerConfig);
        format.setChannels(mixerConfig.getAudioMixerOutputChannels());
        try {
            encoder = new Encoder(new FFAudioCodec(format, true));
        } catch (CodecException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The time (ms) the next mix ends at.
     */
    public void setMixTime(long mixTime) {
        synchronized (lock) {
            this.mixTime = mixTime;
        }
    }

    /**
     * Mixes and encodes the sources' PCM from syncTime to the mix time, dropping the chunks used
     * up; the packets' timestamps are ms. Null when there is nothing to mix.
     */
    protected List<AudioPacket> preparePackets(List<SourceQueue<MixInput, MixChunk>> sources) {
        long from = TimeUtils.toSamples(syncTime, OUTPUT_SAMPLE_RATE);
        long to = TimeUtils.toSamples(mixTime, OUTPUT_SAMPLE_RATE);
        if (to <= from) {
            return null;
        }
        int[] mix = new int[(int) (to - from)];
        for (SourceQueue<MixInput, MixChunk> source : sources) {
            for (MixChunk chunk : source) {
                for (long s = Math.max(from, chunk.start); s < Math.min(to, chunk.start + chunk.samples.length); s++) {
                    mix[(int) (s - from)] += chunk.samples[(int) (s - chunk.start)];
                }
            }
            source.removeIf(chunk -> chunk.start + chunk.samples.length <= to);
        }
        byte[] pcm = new byte[mix.length * 2];
        for (int i = 0; i < mix.length; i++) {
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        List<AudioPacket> packets = new ArrayList<>();
        try {
            for (ChannelData frame : encoder.codec.encode(pcm, OUTPUT_SAMPLE_RATE, 1, syncTime)) {
                AudioPacket packet = new AudioPacket(frame.getPayload(), frame.getSampleCount());
                packet.setTimestamp(frame.getTimestamp());
                packets.add(packet);
            }
        } catch (CodecException e) {
            log.warn(e.getMessage());
        }
        syncTime = mixTime;
        return packets;
    }

    public void close() {
        synchronized (lock) {
            running = false;
            encoder.codec.close();
        }
    }
}
