/*
 * Builds one KeyManagerFactory around a self-signed certificate on the first call. It hands that
 * same factory to every later caller for the life of the process.
 */
package com.norvanix.server.ws.ssl;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;

/**
 * The server's TLS key: a self-signed certificate made at the first use.
 */
public class KeyManagerProvider {

    private static final KeyManagerProvider instance = new KeyManagerProvider();

    private KeyManagerFactory keyManagerFactory;

    public static KeyManagerProvider getInstance() {
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls generate only one certificate and factory.
     */
    public synchronized KeyManagerFactory getKeyManagerFactory() throws Exception {
        if (keyManagerFactory == null) {
            // Netty generates a new key pair and a certificate signed by its own key.
            SelfSignedCertificate certificate = new SelfSignedCertificate();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with a null stream gives an empty store that lives only in memory.
            store.load(null, null);
            // Stored under "server" with an empty password, which the init call below must match
            // to unlock the key.
            store.setKeyEntry("server", certificate.key(), new char[0], new Certificate[]{certificate.cert()});
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(store, new char[0]);
        }
        return keyManagerFactory;
    }
}
