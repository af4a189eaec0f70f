package com.norvanix.media.mixing.audio;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public class AudioCodecSelector {

    /**
     * The mix's audio codec: audioMixerOutputCodec (an SDP encoding name) at
     * audioMixerOutputSampleRate; null for a codec the factory does not know at that rate.
     */
    public static CodecFormat findCodec(CodecFactory factory, MixerConfig config) {
        return factory.configure(config.getAudioMixerOutputCodec(), config.getAudioMixerOutputSampleRate());
    }
}
