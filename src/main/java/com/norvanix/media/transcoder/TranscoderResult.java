package com.norvanix.media.transcoder;

/**
 * One encoded picture: H.264 Annex B (SPS and PPS lead each key frame) and the sync time (ms) of
 * the picture it was encoded from.
 */
public class TranscoderResult {

    public long syncTime;
    public final byte[] data;
    public final boolean keyFrame;

    public TranscoderResult(long syncTime, byte[] data, boolean keyFrame) {
        this.syncTime = syncTime;
        this.data = data;
        this.keyFrame = keyFrame;
    }
}
