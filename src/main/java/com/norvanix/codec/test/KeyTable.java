/*
 * Builds one second of a 440 Hz sine tone as PCM, encodes it with a new Speex codec and returns
 * each encoded frame's data.
 */
package com.norvanix.codec.test;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Speex packets of one second of a 440 Hz tone, made by the project's Speex encoder.
 */
public class KeyTable {

    public static List<byte[]> decodeKeys() {
        CodecFormat speex = SpeexFactory.newSpeexCodec();
        // Two bytes per sample, so sampleRate * 2 bytes hold one second of mono 16-bit audio.
        byte[] pcm = new byte[speex.getSampleRate() * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / speex.getSampleRate()));
            // Low byte first, so the PCM is little-endian; the amplitude of 8000 stays well inside
            // the short range.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        List<byte[]> keys = new ArrayList<>();
        try {
            speex.encode(pcm).forEach(frame -> keys.add(frame.getData()));
        } catch (CodecException e) {
            throw new IllegalStateException(e);
        }
        speex.close();
        return keys;
    }
}
