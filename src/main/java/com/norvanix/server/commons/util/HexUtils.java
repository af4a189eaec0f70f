/*
 * Decodes a hex string into bytes with commons-codec, which throws DecoderException on invalid
 * input.
 */
package com.norvanix.server.commons.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class HexUtils {

    public static byte[] hexStringToByteArray(String hex) throws DecoderException {
        return Hex.decodeHex(hex);
    }
}
