package com.norvanix.protocol.message;

/**
 * A TURN ChannelData message (RFC 8656): data sent on a channel number instead of in a STUN
 * message.
 */
public class ChannelData {

    private final int channel;
    private final byte[] data;

    public ChannelData(int channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChannelData{channel=" + channel + ", " + data.length + " bytes}";
    }
}
