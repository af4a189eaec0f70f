/*
 * Forwards to HexUtil.toHexString, giving the same hex string.
 */
package com.norvanix.server.rtmfp.util;

public class HexUtils {

    public static String toHex(byte[] data) {
        return HexUtil.toHexString(data);
    }
}
