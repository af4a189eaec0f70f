/*
 * Starts an RTSP listener on the configured port. Each accepted channel gets its own RtspDecoder,
 * which feeds framed messages to its own RtspConnection.
 */
package com.norvanix.server.rtsp;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RTSP server: players play published streams at rtsp://host:port/name (see
 * {@link RtspConnection}).
 */
public class RtspServer {

    private static final Logger log = LoggerFactory.getLogger(RtspServer.class);

    public static void start() {
        ServerBootstrap bootstrap = new ServerBootstrap(
                Server.createServerSocketFactory(ThreadPools.create("RTSP-BOSS"), ThreadPools.create("RTSP")));
        // Each channel needs fresh handlers, because the decoder keeps that channel's unread
        // bytes.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new RtspDecoder(), new RtspConnection()));
        // Disables Nagle's algorithm so that small interleaved packets go out without waiting.
        bootstrap.setOption("child.tcpNoDelay", true);
        int port = Settings.RTSP_PORT.getValue();
        bootstrap.bind(new InetSocketAddress(port));
        log.info("RTSP server started on port {}", port);
    }
}
