/*
 * Starts the RTMP listener on the configured port, with its own boss and worker thread pools and
 * TCP_NODELAY on accepted sockets.
 */
package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RTMP server: encoders publish streams into it and players play them, by stream name (see
 * {@link RtmpConnection}).
 */
public class RtmpServer {

    private static final Logger log = LoggerFactory.getLogger(RtmpServer.class);

    public static void start() {
        ServerBootstrap bootstrap = new ServerBootstrap(
                Server.createServerSocketFactory(ThreadPools.create("RTMP-BOSS"), ThreadPools.create("RTMP")));
        // A new decoder, encoder and connection per accepted socket, so chunk state and sessions
        // are never shared between clients; inbound bytes pass the decoder then the connection,
        // and writes pass the encoder.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new RtmpDecoder(), new RtmpEncoder(), new RtmpConnection()));
        bootstrap.setOption("child.tcpNoDelay", true);
        int port = Settings.RTMP_PORT.getValue();
        bootstrap.bind(new InetSocketAddress(port));
        log.info("RTMP server started on port {}", port);
    }
}
