package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.sdk.setting.Settings;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The buffers of decoded pictures. With DECODER_BUFFER_POOL a released buffer waits in a pool of
 * its pixel format and size for the next picture; without it every picture gets a new buffer.
 */
public class FFDecoderNative {

    private static final Map<List<Integer>, ArrayDeque<ByteBuffer>> pools = new LinkedHashMap<>();

    static synchronized ByteBuffer allocate(int pixFmt, int size) {
        if (Settings.DECODER_BUFFER_POOL.getValue()) {
            ByteBuffer buffer = pools.computeIfAbsent(List.of(pixFmt, size), key -> new ArrayDeque<>()).poll();
            if (buffer != null) {
                return buffer;
            }
        }
        return ByteBuffer.allocateDirect(size);
    }

    public static synchronized void release(int pixFmt, ByteBuffer buffer) {
        ArrayDeque<ByteBuffer> pool = pools.get(List.of(pixFmt, buffer.capacity()));
        if (pool != null && Settings.DECODER_BUFFER_POOL.getValue()) {
            pool.push(buffer);
        }
    }

    /**
     * The pools in the order they were made.
     */
    public static synchronized BufferProviderStats getBufferProviderStats() {
        BufferStats[] stats = pools.entrySet().stream()
                .map(pool -> new BufferStats(pool.getKey().get(0), pool.getKey().get(1), pool.getValue().size()))
                .toArray(BufferStats[]::new);
        return new BufferProviderStats(stats);
    }

    public static class BufferProviderStats {
        public final BufferStats[] stats;

        BufferProviderStats(BufferStats[] stats) {
            this.stats = stats;
        }
    }

    public static class BufferStats {
        public final int pixFmt;
        public final int size;
        public final int free;

        BufferStats(int pixFmt, int size, int free) {
            this.pixFmt = pixFmt;
            this.size = size;
            this.free = free;
        }
    }
}
