/*
 * Looks up this machine's host name and asks the license server to activate it, throwing a
 * SecurityException naming the host when it refuses and logging the host when it accepts.
 */
package com.norvanix.server.license;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the license server whether this host may run.
 */
public class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    public void check() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        if (!LicenseServer.activate(host)) {
            throw new SecurityException("License check failed: the license server refused host " + host);
        }
        log.info("License is valid for host {}", host);
    }
}
