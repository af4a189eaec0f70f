package com.norvanix.media.transcoder;

import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One decoded picture: its planes one after another with no padding (YUV420P: Y of width*height
 * bytes, then U and V of a quarter of that; YUVA420P adds the alpha plane, as large as Y), and the
 * sync time of the frame it was decoded from. It is counted: whoever keeps it increments, and the
 * last decrement gives its buffer back.
 */
public class DecoderResult {

    public long syncTime;
    private final int width;
    private final int height;
    private final int pixFmt;
    private final ByteBuffer data;
    private final AtomicInteger references = new AtomicInteger(1);

    public DecoderResult(long syncTime, int width, int height, int pixFmt, ByteBuffer data) {
        this.syncTime = syncTime;
        this.width = width;
        this.height = height;
        this.pixFmt = pixFmt;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The FFmpeg pixel format: AV_PIX_FMT_YUV420P (0) or AV_PIX_FMT_YUVA420P (33).
     */
    public int getPixFmt() {
        return pixFmt;
    }

    /**
     * The planes, a direct buffer.
     */
    public ByteBuffer getData() {
        return data;
    }

    public void incrementRef() {
        references.incrementAndGet();
    }

    public void decrementRef() {
        if (references.decrementAndGet() == 0) {
            FFDecoderNative.release(pixFmt, data);
        }
    }
}
