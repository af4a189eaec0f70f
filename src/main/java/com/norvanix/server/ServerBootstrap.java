package com.norvanix.server;

import com.norvanix.server.commons.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the process before the settings are read: the app home defaults to the working
 * directory.
 */
public class ServerBootstrap {

    private static final Logger log = LoggerFactory.getLogger(ServerBootstrap.class);

    public static void init() {
        if (System.getProperty(Utils.SYSTEM_APP_HOME) == null) {
            System.setProperty(Utils.SYSTEM_APP_HOME, System.getProperty("user.dir"));
        }
        log.info("App home {}", System.getProperty(Utils.SYSTEM_APP_HOME));
    }
}
