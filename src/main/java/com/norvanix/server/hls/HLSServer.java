/*
 * Prepares the HLS output folder and starts the HLS listeners. startServers first clears old
 * subdirectories from the configured HLS directory. Then, only when the HLS server is enabled, it
 * fills the preloader directory with bundled segment files for each aspect ratio. Finally it binds
 * one HTTP and one HTTPS Netty bootstrap on every configured address.
 */
package com.norvanix.server.hls;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLSServer {

	private static Logger log = LoggerFactory.getLogger("HLSServer"); 

	/** HLS preloader directory name */
	private static String PRELOADER_DIR_NAME = ".preloader";

	/** Resolutions for preloader */
	private static String[] RESOLUTIONS = new String[]{"16x9", "4x3", "2x1"};

	/**
    This private constructor suppresses the default (public) constructor, ensuring non-instantiability.
	 */
	private HLSServer() {
	}

	public static void startServers() {
		// Cleanup runs even when the HLS server itself is disabled; only subdirectories are
		// deleted, top-level files stay, and the entry named .preloader is kept.
		if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
			try {
				String hlsFolderName = Config.getFullPath(Settings.HLS_DIR.getValue());
				File hlsFolderFile = new File(hlsFolderName);
				//Ignore preloader directory
				if (hlsFolderFile.listFiles() != null) {
					for (File file : hlsFolderFile.listFiles()) {
						if (!PRELOADER_DIR_NAME.equals(file.getName())) {
							if (file.isDirectory()) {
								FileUtils.deleteDirectory(file);
							}
						}
					}
				}
			} catch (Exception ex) {
				log.error("Failed to remove files in directory", ex);
			}
		}

		if (!Settings.HLS_SERVER_ENABLED.getValue()) {
			return;
		}

		//create preloader dir
		createPreloaderDir();
		for (String resolution : RESOLUTIONS) {
			createPreloaderFiles(resolution);
		}

		// http
		ServerBootstrap httpBootstrap = new ServerBootstrap(
				Server.createServerSocketFactory(ThreadPools.create("HLS-HTTP-BOSS"), ThreadPools.create("HLS-HTTP")));

		httpBootstrap.setPipelineFactory(new HlsPipelineFactory(false));
		// Each address is bound on its own, so a port that fails on one address is logged and the
		// other addresses still get listeners.
		for (InetAddress listenAddress : Settings.HLS_ADDRESS.getValue()) {
			InetSocketAddress addressHttp = new InetSocketAddress(listenAddress, Settings.HLS_HTTP_PORT.getValue());
			try {
				httpBootstrap.bind(addressHttp);
				log.info("Listening HLS on address " + addressHttp.getAddress() + " HTTP port " + addressHttp.getPort());
			} catch (ChannelException e) {
				log.error("Error while init HLS with HTTP! " + e.getMessage());
			}
		}

		// https
		ServerBootstrap httpsBootstrap = new ServerBootstrap(
				Server.createServerSocketFactory(ThreadPools.create("HLS-HTTPS-BOSS"), ThreadPools.create("HLS-HTTPS")));

		// The same pipeline factory class as for HTTP, but constructed with true instead of false,
		// on its own boss and worker pools and port.
		httpsBootstrap.setPipelineFactory(new HlsPipelineFactory(true));
		for (InetAddress listenAddress : Settings.HLS_ADDRESS.getValue()) {
			InetSocketAddress addressHttps = new InetSocketAddress(listenAddress, Settings.HLS_HTTPS_PORT.getValue());
			try {
				httpsBootstrap.bind(addressHttps);
				log.info("Listening HLS on address " + addressHttps.getAddress() + " HTTPS port " + addressHttps.getPort());
			} catch (ChannelException e) {
				log.error("Error while init HLS with HTTPS! " + e.getMessage());
			}
		}
	}

	private static void createPreloaderDir() {
		String preloaderDir = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
		File file = new File(preloaderDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private static void createPreloaderFiles(String resolution) {
		String dirName = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue() + "/" + resolution);
		File dir = new File(dirName);
		// Files are copied only when the resolution directory is missing or is an existing empty
		// directory; a directory already holding anything, or a plain file at that path, is left
		// untouched.
		if (!dir.exists() || dir.isDirectory() && dir.listFiles().length == 0) {
			log.info("Make HLS preloader directory " + dirName);
			dir.mkdirs();
			//copy files
			for (int no = 0; no <= 19; no++) {
				String fileName = "index" + no + ".ts";
				InputStream input = Server.class.getResourceAsStream("/hls/" + resolution + "/" + fileName);
				File segmentFile = new File(dirName + "/" + fileName);
				try (input; OutputStream out = new FileOutputStream(segmentFile)) {
					IOUtils.copy(input, out);
				} catch (Exception e) {
					log.error("Failed to create HLS preloader", e);
				}

			}
		}
	}
}
