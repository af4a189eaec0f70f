package com.norvanix.media.rtp.sender.audio;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.StreamMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio payload types of this server and the codec each stands for: the server's own codecs,
 * then the last codec whose payload type was asked for.
 */
public class RtpPayloadTypes {

    private static final Map<Integer, CodecFormat> codecs = new ConcurrentHashMap<>();

    static {
        for (CodecFormat codec : CodecFactory.create("rtp", true, StreamMode.STREAMING).getCodecs(CodecType.AUDIO)) {
            codecs.put(codec.getPt(), codec);
        }
    }

    public static int getPayloadType(CodecFormat codec) {
        codecs.put(codec.getPt(), codec);
        return codec.getPt();
    }

    public static CodecFormat getCodec(int payloadType) {
        return codecs.get(payloadType);
    }
}
