/*
 * Holds one encoded audio frame with its codec. The timestamp and sync time are set once in the
 * constructor. getData returns the stored payload whatever annexB asks, and getSize is its length.
 */
package com.norvanix.media.rtp.frame;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.type.FrameType;

/**
 * One encoded audio frame of a codec.
 */
public class AudioFrame extends MediaFrame {

    private final CodecFormat codec;
    private final byte[] payload;

    public AudioFrame(CodecFormat codec, byte[] payload, long timestamp, long syncTime) {
        this.codec = codec;
        this.payload = payload;
        setTimestamp(timestamp);
        setSyncTime(syncTime);
    }

    public CodecFormat getCodec() {
        return codec;
    }

    @Override
    public byte[] getData(boolean annexB) {
        return payload;
    }

    @Override
    public FrameType getFrameType() {
        return FrameType.audioFrame;
    }

    @Override
    public int getSize() {
        return payload.length;
    }
}
