/*
 * Starts the server once per process: main sets the app home, loads the settings file, then starts
 * the WebSocket, RTMP, RTSP and REST servers. The settings then choose between the legacy and the
 * low-latency HLS server, and a SIP peer is started only for a positive port. Every step runs in
 * this order on the calling thread, and any exception ends main before the later servers start.
 */
package com.norvanix.server;

import com.norvanix.rest.server.RestServer;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.hls.HLSServer;
import com.norvanix.server.hls2.LlHlsServer;
import com.norvanix.server.license.LicenseManager;
import com.norvanix.server.rtmp.rtmp.server.RtmpServer;
import com.norvanix.server.rtsp.RtspServer;
import com.norvanix.server.ws.WSServer;
import com.norvanix.sip.peer.SipPeer;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's start. It starts each part and returns; the process runs until it is stopped.
 */
public class Server {

    private static final Logger log = LoggerFactory.getLogger(Server.class);

    /**
     * Created when the class is initialized, before main runs, so it is built whether or not the
     * server starts.
     */
    public static final LicenseManager licenseManager = new LicenseManager();

    /**
     * Guarded by the class lock through the synchronized main.
     */
    private static boolean started;

    public static synchronized void main(String[] args) throws IOException {
        if (started) {
            return;
        }
        // Set before any step runs, so if a step throws, a later call to main returns at once
        // instead of retrying.
        started = true;
        ServerBootstrap.init();
        SettingsLoader.init();
        WSServer.start();
        RtmpServer.start();
        RtspServer.start();
        RestServer.start();
        // Read after SettingsLoader.init, so a value from the settings file decides which HLS
        // server starts; exactly one of the two is started.
        if (Settings.HLS_LEGACY_SERVER.getValue()) {
            HLSServer.startServers();
        } else {
            LlHlsServer.start();
        }
        // A port of 0 or below leaves the SIP peer off.
        if (Settings.SIP_PEER_PORT.getValue() > 0) {
            SipPeer.start(Settings.SIP_PEER_PORT.getValue());
        }
        log.info("Server started");
    }

    /**
     * Builds an NIO server socket factory from the boss executor, which accepts connections, and
     * the worker executor, which does their I/O.
     */
    public static ChannelFactory createServerSocketFactory(Executor boss, Executor worker) {
        return new NioServerSocketChannelFactory(boss, worker);
    }
}
