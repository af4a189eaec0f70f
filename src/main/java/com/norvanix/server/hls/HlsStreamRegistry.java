package com.norvanix.server.hls;

import com.norvanix.concurrent.Scheduler;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The streams served over HLS by name. A request for a stream that is published here (or lives on
 * another server) creates its provider; a provider that no request touched for IDLE_TIMEOUT ms is
 * shut down, and a provider that shuts down leaves.
 */
public class HlsStreamRegistry {

    private static final Logger log = LoggerFactory.getLogger(HlsStreamRegistry.class);
    private static final long IDLE_TIMEOUT = 30000;
    private static final HlsStreamRegistry instance = new HlsStreamRegistry();

    private final Map<String, HlsStream> streams = new ConcurrentHashMap<>();
    private final ChannelGroup channels = new DefaultChannelGroup("HLS", GlobalEventExecutor.INSTANCE);
    private final ChannelGroup subscribers = new DefaultChannelGroup("HLS-subscribers", GlobalEventExecutor.INSTANCE);

    private HlsStreamRegistry() {
        Scheduler.schedule(this::shutdownIdle, IDLE_TIMEOUT, IDLE_TIMEOUT / 2);
    }

    public static HlsStreamRegistry getInstance() {
        return instance;
    }

    /**
     * The provider of the stream, created when the stream can be played; null otherwise.
     */
    public HlsStream getStream(String streamName) throws FormatNotSupportedException {
        HlsStream stream = streams.get(streamName);
        if (stream == null && (HlsStream.isRemoteStream(streamName) || WCS4Handler.publisherOf(streamName) != null)) {
            stream = streams.computeIfAbsent(streamName, HLSStreamProvider::new);
        }
        return stream;
    }

    public void remove(HlsStream stream) {
        streams.values().remove(stream);
    }

    /**
     * Counts the connection among the open HLS connections; a closed one leaves by itself.
     */
    public void registerChannel(Channel channel) {
        channels.add(channel);
    }

    /**
     * Counts a viewer that keeps its connection open, once per connection.
     */
    public void register(HlsSubscriber subscriber) {
        subscribers.add(subscriber.getChannel());
    }

    private void shutdownIdle() {
        log.debug("HLS streams " + streams.keySet() + ", connections " + channels.size() + ", keep-alive viewers " + subscribers.size());
        for (HlsStream stream : streams.values()) {
            if (System.currentTimeMillis() - stream.getLastActivityTime() > IDLE_TIMEOUT) {
                log.info("Shut down idle HLS stream " + stream.getProviderName());
                stream.shutdown();
            }
        }
    }
}
