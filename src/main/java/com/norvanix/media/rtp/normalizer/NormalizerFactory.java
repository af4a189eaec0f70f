/*
 * Picks a normalizer by the runtime type of a sample frame: H264 frames get an
 * H264BitstreamNormalizer and audio frames an AudioBitstreamNormalizer. Any other type, including
 * a null frame, gets null.
 */
package com.norvanix.media.rtp.normalizer;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.h264.model.H264Frame;
import com.norvanix.sdk.client.MediaClient;

public class NormalizerFactory {
    public static Normalizer create(MediaClient client, MediaFrame frame) {
        if (frame instanceof H264Frame) {
            return new H264BitstreamNormalizer(client);
        } else if (frame instanceof AudioFrame) {
            return new AudioBitstreamNormalizer(client);
        } else {
            return null;
        }
    }
}
