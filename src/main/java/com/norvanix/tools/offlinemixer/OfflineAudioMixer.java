/*
 * Produces encoded audio chunks on demand instead of on a clock. mixToChunk takes the inherited
 * lock and checks the inherited running flag. It then starts syncTime at zero if it is still -1
 * and hands the queues to offlineInternalMix. offlineInternalMix relabels each packet returned by
 * preparePackets as mono and gives it the next 16-bit sequence number. It then wraps each packet
 * as an AudioChunk in the encoder codec's format.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.common.packet.AudioPacket;
import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.mixing.stream.MixInput;
import com.norvanix.media.mixing.stream.MixChunk;
import com.norvanix.media.mixing.audio.BaseAudioMixer;
import com.norvanix.media.mixer.MixerListener;
import com.norvanix.media.mixer.MixerContext;
import com.norvanix.media.mixer.queue.SourceQueue;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

public class OfflineAudioMixer extends BaseAudioMixer {

    public OfflineAudioMixer(MediaClient mediaClient, MixerListener mixerListener, MixerContext mixerContext, MixerConfig mixerConfig) {
        super(mediaClient, mixerListener, mixerContext, mixerConfig);
    }

    /**
     * Returns null when the mixer is not running, and also when preparePackets yields null or no
     * packets, so callers must treat null as "nothing this step".
     */
    public List<AudioChunk> mixToChunk(List<SourceQueue<MixInput, MixChunk>> chunkSources) {
        synchronized (lock) {
            if (running) {
                // Only the first offline call changes syncTime, so the timeline starts at zero.
                // Any later value is left as the base mixer set it.
                if (syncTime == -1) {
                    syncTime = 0;
                }
                return offlineInternalMix(chunkSources);
            }
            return null;
        }
    }

    private List<AudioChunk> offlineInternalMix(List<SourceQueue<MixInput, MixChunk>> chunkSources) {
        List<AudioPacket> result = preparePackets(chunkSources);
        List<AudioChunk> audioChunks = null;

        if (result != null && !result.isEmpty()) {
            audioChunks = new ArrayList<>(result.size());
            for (AudioPacket packet : result) {
                // Every packet is forced to one channel. The counter sn keeps growing while only
                // its masked value is stored, so sn 65537 is written as 1.
                packet.setChannels(1L);
                // sequence number wraps at 16 bits
                packet.setSequenceNumber(sn++ & 0xFFFF);
                // The timestamp (ms) is the encoder's.
                audioChunks.add(new AudioChunk(encoder.codec.getFormat(), packet.getPayload(), packet.getTimestamp(), packet.getSequenceNumber()));
            }
        }

        return audioChunks;
    }

}
