/*
 * Turns bytes into lowercase hex, two characters a byte, with Commons Codec; toHex is an alias.
 */
package com.norvanix.server.rtmfp.util;

import org.apache.commons.codec.binary.Hex;

public class HexUtil {

    public static String toHexString(byte[] data) {
        return Hex.encodeHexString(data);
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }
}
