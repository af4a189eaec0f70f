/*
 * Starts the LL-HLS listeners at startup. start first clears old directories under the HLS
 * directory. If the server is enabled, it then makes sure the preloader directory exists, seeds it
 * with bundled segments for each aspect ratio, and binds a plain HTTP listener followed by a TLS
 * listener. Both listeners bind every configured address on their own port and use
 * HlsChannelInitializer, differing only in whether it is given an SslContext. Failures at each
 * step are logged rather than thrown, so one bad address or a failed TLS setup leaves the rest
 * running.
 */
package com.norvanix.server.hls2;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.ws.ssl.KeyManagerProvider;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the LL-HLS server on HTTP and HTTPS ports.
 */
public class LlHlsServer {
    private static Logger LOGGER = LoggerFactory.getLogger("Netty4HLSServer");
    /**
     * Subdirectory of the HLS directory that the startup cleanup spares.
     */
    private static String PRELOADER_DIR_NAME = ".preloader";
    /**
     * Each ratio names a classpath folder under /hls and a subfolder of the preloader directory.
     */
    private static String[] ASPECT_RATIOS = new String[] {"16x9", "4x3", "2x1" };

    private LlHlsServer() {
    }

    public static void start() {
        // Cleanup runs even when the server is disabled. It deletes only subdirectories other than
        // .preloader and leaves loose files. A null listing, as for a missing folder, skips the
        // loop.
        if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
            try {
                String hlsDir = Config.getFullPath(Settings.HLS_DIR.getValue());
                File folder = new File(hlsDir);
                if (folder.listFiles() != null) {
                    for (File fileEntry : folder.listFiles()) {
                        if (!PRELOADER_DIR_NAME.equals(fileEntry.getName()) &&
                                fileEntry.isDirectory()) {
                            FileUtils.deleteDirectory(fileEntry);
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to remove files in directory", ex);
            }
        }

        if (!Settings.HLS_SERVER_ENABLED.getValue()) {
            return;
        }

        ensurePreloaderDir();

        for (String aspectRatio : ASPECT_RATIOS) {
            createPreloaderSegments(aspectRatio);
        }

        // HTTP binds first; an exception from the TLS setup is caught below, so it cannot undo the
        // HTTP listeners.
        startHttpServer();

        try {
            startHttpsServer();
        } catch (Exception ex) {
            LOGGER.error("Failed to init LL-HLS server: ", ex);
        }
    }

    private static void ensurePreloaderDir() {
        String preloaderDir = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
        File directory = new File(preloaderDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Seeds a ratio's folder only when it is missing or is an empty directory, so existing files
     * are never overwritten; a path that exists as a plain file is left alone. It copies twenty
     * files, index0.ts through index19.ts, from /hls/<ratio>/ on the classpath. A failed copy is
     * logged and the loop goes on to the next file.
     */
    private static void createPreloaderSegments(String aspectRatio) {
        String segDir = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue() + "/" + aspectRatio);
        File directory = new File(segDir);
        if (!directory.exists() || (directory.isDirectory() && directory.listFiles().length == 0)) {
            LOGGER.info("Make HLS preloader directory " + segDir);
            directory.mkdirs();

            for (int i = 0; i <= 19; i++) {
                String fileName = "index" + i + ".ts";
                InputStream segment = Server.class.getResourceAsStream("/hls/" + aspectRatio + "/" + fileName);
                File segmentFile = new File(segDir + "/" + fileName);
                try (segment; OutputStream fout = new FileOutputStream(segmentFile)) {
                    IOUtils.copy(segment, fout);
                } catch (Exception ex) {
                    LOGGER.error("Failed to create HLS preloader", ex);
                }
            }
        }
    }

    private static void startHttpsServer() throws Exception {
        // OpenSSL is used only when it supports ALPN; otherwise the JDK provider does the
        // handshake.
        SslProvider provider = OpenSsl.isAlpnSupported() ? SslProvider.OPENSSL : SslProvider.JDK;
        new SelfSignedCertificate();
        // Keys come from KeyManagerProvider. The ciphers are Netty's HTTP/2 cipher list, filtered
        // to those the provider supports. ALPN offers h2 before http/1.1, and AlpnHandler then
        // builds the pipeline for the protocol chosen.
        SslContext sslCtx = SslContextBuilder.forServer(KeyManagerProvider.getInstance().getKeyManagerFactory())
                .sslProvider(provider)
                .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                .applicationProtocolConfig(new ApplicationProtocolConfig(
                        ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                        ApplicationProtocolNames.HTTP_2,
                        ApplicationProtocolNames.HTTP_1_1))
                .build();
        NioEventLoopGroup group = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        // Accept-queue hint of 1024 pending connections.
        b.option(ChannelOption.SO_BACKLOG, 1024);
        b.group(group).channel(NioServerSocketChannel.class)
                .childHandler(new HlsChannelInitializer(sslCtx));

        // sync blocks until each bind finishes; a failed bind is logged and the next address is
        // still tried.
        for (InetAddress address : Settings.HLS_ADDRESS.getValue()) {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, Settings.HLS_HTTPS_PORT.getValue());
            try {
                b.bind(inetSocketAddress).sync();
                LOGGER.info("Listening LL-HLS on address " + inetSocketAddress.getAddress() +
                        " HTTPS port " + inetSocketAddress.getPort());
            } catch (Exception e) {
                LOGGER.error("Error while init LL-HLS with HTTPS! " + e.getMessage());
            }
        }
    }

    private static void startHttpServer() {
        NioEventLoopGroup group = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.option(ChannelOption.SO_BACKLOG, 1024);
        b.group(group).channel(NioServerSocketChannel.class)
                .childHandler(new HlsChannelInitializer(null));
        for (InetAddress address : Settings.HLS_ADDRESS.getValue()) {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, Settings.HLS_HTTP_PORT.getValue());
            try {
                b.bind(inetSocketAddress).sync();
                LOGGER.info("Listening LL-HLS on address " + inetSocketAddress.getAddress() +
                        " HTTP port " + inetSocketAddress.getPort());
            } catch (Exception e) {
                LOGGER.error("Error while init LL-HLS with HTTP! " + e.getMessage());
            }
        }
    }

}
