/*
 * Creates a core-package RtpSender that encodes with a clone of the given codec rather than the
 * codec itself.
 */
package com.norvanix.media.rtp.sender.core;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.sdk.client.MediaClient;

public class RtpSenderFactory {

    public static RtpSender create(MediaClient client, CodecFormat codec) {
        return new RtpSender(client, codec.clone());
    }
}
