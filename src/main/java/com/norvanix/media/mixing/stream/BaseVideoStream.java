package com.norvanix.media.mixing.stream;

import com.norvanix.media.mixer.MixerContext;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pictures of a mixed stream, polled by the mix in time order. Each chunk in the buffer, in
 * lastReturnedChunk and in a polled list holds a reference to its picture: the poller releases
 * the chunks it gets.
 */
public abstract class BaseVideoStream {

    private static final Logger log = LoggerFactory.getLogger(BaseVideoStream.class);
    protected final Object lock = new Object();
    protected final Deque<VideoChunk> buffer = new ArrayDeque<>();
    protected final MixerConfig mixerConfig;
    protected final String mediaStreamId;
    protected boolean running = true;
    protected VideoChunk lastReturnedChunk;

    protected BaseVideoStream(MixerContext context, long startTime, String mediaStreamId, VideoChunkSource source, Object ref,
                              MixerConfig mixerConfig) {
        this.mediaStreamId = mediaStreamId;
        this.mixerConfig = mixerConfig;
    }

    /**
     * The pictures due at packetTime (ms), the last the one to show.
     */
    public abstract ArrayList<VideoChunk> poll(long packetTime);

    /**
     * Keeps a picture (taking a reference) until it is due.
     */
    public void push(DecoderResult picture) {
        synchronized (lock) {
            picture.incrementRef();
            buffer.add(new VideoChunk(picture));
        }
    }

    /**
     * Moves the pictures due at packetTime into output; whether there were any.
     */
    protected boolean poll(ArrayList<VideoChunk> output, long packetTime) {
        while (!buffer.isEmpty() && buffer.peek().decoderResult.syncTime <= packetTime) {
            output.add(buffer.poll());
        }
        return !output.isEmpty();
    }

    protected void addLastReturnedChunk(ArrayList<VideoChunk> output) {
        if (lastReturnedChunk != null) {
            lastReturnedChunk.decoderResult.incrementRef();
            output.add(lastReturnedChunk);
        }
    }

    /**
     * Voice activity is not marked on offline pictures.
     */
    protected void markOutputWithAudioLevel(ArrayList<VideoChunk> output) {
    }

    protected void outputDebugInfo(ArrayList<VideoChunk> output) {
        if (mixerConfig.isMixerDebugMode() && !output.isEmpty()) {
            log.debug(mediaStreamId + ": " + output.size() + " pictures, last at " + output.get(output.size() - 1).decoderResult.syncTime);
        }
    }

    /**
     * Releases the pictures kept.
     */
    public void close() {
        synchronized (lock) {
            running = false;
            buffer.forEach(chunk -> chunk.decoderResult.decrementRef());
            buffer.clear();
            if (lastReturnedChunk != null) {
                lastReturnedChunk.decoderResult.decrementRef();
                lastReturnedChunk = null;
            }
        }
    }
}
