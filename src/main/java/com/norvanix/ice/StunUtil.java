package com.norvanix.ice;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class StunUtil {

    /**
     * True when the configured IPv6 address is one of this machine's.
     */
    public static boolean canUseIPV6() {
        String ip = Settings.IP_V6.getValue();
        try {
            return !ip.isEmpty() && NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
