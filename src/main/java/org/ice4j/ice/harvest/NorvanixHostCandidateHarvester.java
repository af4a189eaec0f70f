package org.ice4j.ice.harvest;

import com.norvanix.sdk.setting.Settings;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host candidates of the server's ICE sockets: they sit on the configured local address.
 */
public class NorvanixHostCandidateHarvester {

    public static InetAddress getStunLocalAddress() {
        try {
            return InetAddress.getByName(Settings.IP_LOCAL.getValue());
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }
}
