package com.norvanix.media.rtp.sender.audio;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.sdk.client.MediaClient;

public class RtpSenderFactory {

    /**
     * A sender encoding to a codec of its own, a clone of the given one.
     */
    public static RtpSender create(MediaClient client, CodecFormat codec) {
        return new RtpSender(client, codec.clone());
    }
}
