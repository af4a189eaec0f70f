/*
 * Passes each audio frame to normalizeFrame, with the frame as both arguments, and then adds it to
 * outputQueue; accepts admits only AudioFrame instances.
 */
package com.norvanix.media.rtp.normalizer;

import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.sdk.client.MediaClient;

/**
 * Passes audio frames on with their timing fixed and sequence numbers restamped.
 */
public class AudioBitstreamNormalizer extends BitstreamNormalizer {

    public AudioBitstreamNormalizer(MediaClient client) {
        super(client);
    }

    @Override
    public void feed(MediaFrame frame) {
        normalizeFrame(frame, frame);
        outputQueue.add(frame);
    }

    @Override
    public boolean accepts(MediaFrame frame) {
        return frame instanceof AudioFrame;
    }
}
