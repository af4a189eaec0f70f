package com.norvanix.server.ws.client;

import java.util.Map;

import org.jboss.netty.channel.ChannelFactory;

/**
 * How a {@link WsClient} connects. Only the channel factory, the connect timeout, the handshake's
 * extra headers and the converter are used; the other arguments are taken as the callers give them.
 */
public class WsClientConfig {

    private final ChannelFactory channelFactory;
    private final int connectTimeout;
    private final Map<String, String> headers;
    private final WsMessageConverter<?> converter;

    public WsClientConfig(ChannelFactory channelFactory, int connectTimeout, int idleTimeout, Map<String, String> headers,
                          WsMessageConverter<?> converter, boolean keepAlive, int keepAliveInterval, boolean ssl,
                          boolean reconnect, int reconnectAttempts) {
        this.channelFactory = channelFactory;
        this.connectTimeout = connectTimeout;
        this.headers = headers;
        this.converter = converter;
    }

    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public WsMessageConverter<?> getConverter() {
        return converter;
    }
}
