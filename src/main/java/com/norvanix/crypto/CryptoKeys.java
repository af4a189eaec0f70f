package com.norvanix.crypto;

import java.util.Arrays;

/**
 * The SRTP master keys and salts exported from a DTLS-SRTP handshake (RFC 5764 4.2): the DTLS
 * client's and the DTLS server's, each the context of its sender.
 */
public class CryptoKeys {

    private final SrtpContext clientKey;
    private final SrtpContext serverKey;

    /**
     * @param material the 60 bytes of the exporter: client key, server key, client salt, server salt
     * @param client whether this side is the DTLS client
     */
    public CryptoKeys(byte[] material, boolean client) {
        clientKey = new SrtpContext(Arrays.copyOfRange(material, 0, 16), Arrays.copyOfRange(material, 32, 46), client);
        serverKey = new SrtpContext(Arrays.copyOfRange(material, 16, 32), Arrays.copyOfRange(material, 46, 60), !client);
    }

    public SrtpContext getClientKey() {
        return clientKey;
    }

    public SrtpContext getServerKey() {
        return serverKey;
    }
}
