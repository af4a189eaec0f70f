package com.norvanix.media.chunk;

import com.norvanix.media.codec.CodecFormat;

/**
 * One encoded audio frame of a codec with its timestamp and sequence number.
 */
public class AudioChunk {

    public final CodecFormat codec;
    public final byte[] data;
    public final long timestamp;
    public final long sequenceNumber;

    public AudioChunk(CodecFormat codec, byte[] data, long timestamp, long sequenceNumber) {
        this.codec = codec;
        this.data = data;
        this.timestamp = timestamp;
        this.sequenceNumber = sequenceNumber;
    }
}
