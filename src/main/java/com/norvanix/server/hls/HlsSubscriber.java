package com.norvanix.server.hls;

import io.netty.channel.Channel;

/**
 * A viewer that keeps its connection open between playlist requests.
 */
public class HlsSubscriber {

    private final Channel channel;

    public HlsSubscriber(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
