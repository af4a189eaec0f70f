/*
 * Offline video stream that always has a chunk to hand while running. poll returns newly due
 * chunks when the buffer yields some. Otherwise it repeats the last chunk it returned.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixing.stream.VideoChunkSource;
import com.norvanix.media.mixing.stream.BaseVideoStream;
import com.norvanix.media.mixing.stream.VideoChunk;
import com.norvanix.media.mixer.MixerContext;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

public class OfflineVideoStream extends BaseVideoStream  {

    public OfflineVideoStream(MixerContext context, String mediaStreamId, VideoChunkSource source, Object ref, MixerConfig mixerConfig) {
        super(context, 0L, mediaStreamId, source, ref, mixerConfig);
    }

    @Override
    public ArrayList<VideoChunk> poll(long packetTime) {
        ArrayList<VideoChunk> output;
        synchronized (lock) {
            output = new ArrayList<>();
            if (running) {
                if (buffer.isEmpty()) {
                    addLastReturnedChunk(output);
                } else {
                    if (poll(output, packetTime)) {
                        if (lastReturnedChunk != null)
                            lastReturnedChunk.decoderResult.decrementRef();
                        lastReturnedChunk = output.get(output.size() - 1);
                        lastReturnedChunk.decoderResult.incrementRef();
                    } else {
                        addLastReturnedChunk(output);
                    }
                }
            }
            markOutputWithAudioLevel(output);
            outputDebugInfo(output);
        }
        return output;
    }

}
