package com.norvanix.common.data;

/**
 * The packet under this package's name.
 */
public class ChannelData extends com.norvanix.core.channel.ChannelData {

    /**
     * A packet of the given payload and no header fields.
     */
    public static ChannelData wrap(byte[] payload) {
        ChannelData data = new ChannelData();
        data.setPayload(payload);
        return data;
    }
}
