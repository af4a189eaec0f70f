package com.norvanix.encoder.data;

/**
 * A packet an encoder gives out; its data is the payload.
 */
public class ChannelData extends com.norvanix.core.channel.ChannelData {

    public byte[] getData() {
        return getPayload();
    }
}
