package com.norvanix.media.rtp.sender.core;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.sdk.client.MediaClient;

/**
 * The audio RTP sender under this package's name.
 */
public class RtpSender extends com.norvanix.media.rtp.sender.audio.RtpSender {

    public RtpSender(MediaClient client, CodecFormat codec) {
        super(client, codec);
    }
}
