package com.norvanix.media.codec;

import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.opus.x86.Opus;
import com.norvanix.media.codec.video.VideoCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * The codecs a session offers and accepts, with the server's payload types. Browsers get Opus and
 * VP8 besides G.711 and H.264.
 */
public class CodecFactory {

    private final List<CodecFormat> codecs = new ArrayList<>();

    public static CodecFactory create(String name, boolean browser, StreamMode mode) {
        CodecFactory factory = new CodecFactory();
        if (browser) {
            factory.codecs.add(new Opus());
        }
        factory.codecs.add(new G711Alaw());
        factory.codecs.add(new G711Ulaw());
        factory.codecs.add(new VideoCodec());
        if (browser) {
            factory.codecs.add(new VideoCodec("VP8", 96));
        }
        return factory;
    }

    /**
     * The codec with the server's payload type pt, or null.
     */
    public CodecFormat getCodec(int pt) {
        for (CodecFormat codec : codecs) {
            if (codec.getPt() == pt) {
                return codec;
            }
        }
        return null;
    }

    /**
     * The codec of an SDP encoding name and clock rate: one this factory offers, or mono AAC
     * (mpeg4-generic); null for any other.
     */
    public CodecFormat configure(String encodingName, int clockRate) {
        if ("mpeg4-generic".equalsIgnoreCase(encodingName)) {
            return AACFactory.create(new AudioSettings(clockRate, 1, 64000));
        }
        for (CodecFormat codec : codecs) {
            if (codec.getName().equalsIgnoreCase(encodingName) && codec.getSampleRate() == clockRate) {
                return codec.clone();
            }
        }
        return null;
    }

    public List<CodecFormat> getCodecs(CodecType type) {
        List<CodecFormat> result = new ArrayList<>();
        for (CodecFormat codec : codecs) {
            if (codec.getType() == type) {
                result.add(codec);
            }
        }
        return result;
    }
}
