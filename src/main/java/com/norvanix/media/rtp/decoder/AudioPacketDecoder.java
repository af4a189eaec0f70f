package com.norvanix.media.rtp.decoder;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes audio chunks to 16-bit PCM of their codec's rate and channels, with a decoder of its own
 * that follows the chunks' codec.
 */
public class AudioPacketDecoder {

    private static final Logger log = LoggerFactory.getLogger(AudioPacketDecoder.class);
    private CodecFormat codec;

    /**
     * The PCM of a chunk; null when it can't be decoded.
     */
    public byte[] decode(AudioChunk chunk) {
        if (codec == null || !codec.equals(chunk.codec)) {
            close();
            codec = chunk.codec.clone();
        }
        try {
            return codec.decode(chunk.data);
        } catch (CodecException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public void close() {
        if (codec != null) {
            codec.close();
        }
    }
}
