package com.norvanix.server.license;

/**
 * Stand-in for the vendor's license server, which is outside this program and can't be had here.
 * It refuses every host.
 */
public class LicenseServer {

    public static boolean activate(String host) {
        return false;
    }
}
