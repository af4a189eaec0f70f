package com.norvanix.media.mixing.stream;

import com.norvanix.media.transcoder.DecoderResult;

/**
 * A decoded picture of a mixed stream, shown from its sync time on.
 */
public class VideoChunk {

    public final DecoderResult decoderResult;

    public VideoChunk(DecoderResult decoderResult) {
        this.decoderResult = decoderResult;
    }
}
