/*
 * A key pair and a certificate are made once, in a static block, and every session shares them.
 * Each instance holds only its role, the peer's expected fingerprint and, once the handshake ends,
 * the exported keys. handshake runs the Bouncy Castle protocol with the inner Server or Client.
 * Both demand the peer's certificate and check it against the fingerprint, offer use_srtp with one
 * profile, and export the keys when the handshake completes. getKeys returns null until then.
 */
package com.norvanix.protocol.session.dtls;

import com.norvanix.crypto.CryptoKeys;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * A DTLS 1.2 handshake for SRTP (RFC 5764) as client or server. Both sides authenticate with
 * self-signed certificates: this one's, made once per server, is announced by its SDP
 * fingerprint, and the peer's must match the fingerprint from the peer's SDP. The handshake
 * exports the SRTP keys.
 */
public class DtlsSession {

    /**
     * The only SRTP profile offered: AES-128 counter mode with an 80-bit HMAC-SHA1 tag.
     */
    private static final int[] PROFILES = {SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80};
    private static final JcaTlsCrypto crypto = new JcaTlsCryptoProvider().create(new SecureRandom());
    private static final KeyPair keyPair;
    private static final byte[] certificate;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=WebRTC");
            certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 365 * 86400000L), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final boolean client;
    private final String remoteFingerprint;
    private volatile CryptoKeys keys;

    /**
     * @param remoteFingerprint the peer's a=fingerprint value ("sha-256 AB:CD:..."); null accepts no peer
     */
    public DtlsSession(boolean client, String remoteFingerprint) {
        this.client = client;
        this.remoteFingerprint = remoteFingerprint;
    }

    /**
     * The a=fingerprint value of this server's certificate.
     */
    public static String getLocalFingerprint() {
        return fingerprint(certificate);
    }

    /**
     * Runs the handshake; afterwards {@link #getKeys()} holds the SRTP keys.
     */
    public DTLSTransport handshake(DatagramTransport transport) throws IOException {
        // Both calls block until the handshake completes or fails with an exception.
        return client ? new DTLSClientProtocol().connect(new Client(), transport)
                : new DTLSServerProtocol().accept(new Server(), transport);
    }

    public CryptoKeys getKeys() {
        return keys;
    }

    private void verify(Certificate chain) throws IOException {
        // Only the first certificate, the peer's own, is hashed, and the comparison ignores case.
        // An empty chain is rejected.
        if (chain.isEmpty() || !fingerprint(chain.getCertificateAt(0).getEncoded()).equalsIgnoreCase(remoteFingerprint)) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate, "The certificate does not match the SDP fingerprint");
        }
    }

    private void export(TlsContext context) {
        // 60 bytes covers two 16-byte master keys plus two 14-byte salts for the AES-128 profile.
        // The role is passed along with them.
        keys = new CryptoKeys(context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 60), client);
    }

    private static TlsCredentialedSigner signer(TlsContext context) throws IOException {
        // The chain holds only this server's own certificate.
        Certificate chain = new Certificate(new TlsCertificate[]{crypto.createCertificate(certificate)});
        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, keyPair.getPrivate(), chain,
                SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
    }

    private static String fingerprint(byte[] der) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            // Uppercase hex with a colon after every pair but the last, e.g. bytes AB and CD give
            // "sha-256 AB:CD".
            return "sha-256 " + Hex.encodeHexString(digest, false).replaceAll("(..)(?!$)", "$1:");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Hashtable addUseSrtp(Hashtable extensions) throws IOException {
        extensions = TlsExtensionsUtils.ensureExtensionsInitialised(extensions);
        // Adds the profile list with an empty MKI.
        TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(PROFILES, TlsUtils.EMPTY_BYTES));
        return extensions;
    }

    private class Server extends DefaultTlsServer {

        Server() {
            super(crypto);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            // Both sides accept DTLS 1.2 only.
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            // Only ECDHE_ECDSA suites, matching the EC key of the certificate.
            return new int[]{CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA};
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
            return signer(context);
        }

        @Override
        public CertificateRequest getCertificateRequest() {
            // Requesting a client certificate makes the browser send one, which is what the
            // fingerprint check needs.
            return new CertificateRequest(new short[]{ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign},
                    TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
        }

        @Override
        public void notifyClientCertificate(Certificate chain) throws IOException {
            // A mismatch throws a fatal alert, which ends the handshake.
            verify(chain);
        }

        @Override
        public Hashtable getServerExtensions() throws IOException {
            // Adds use_srtp to the server's extensions.
            return addUseSrtp(super.getServerExtensions());
        }

        @Override
        public void notifyHandshakeComplete() {
            // Keys are exported only after the handshake is complete; until then getKeys stays
            // null.
            export(context);
        }
    }

    private class Client extends DefaultTlsClient {

        Client() {
            super(crypto);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public Hashtable getClientExtensions() throws IOException {
            // Adds use_srtp to the client's extensions.
            return addUseSrtp(super.getClientExtensions());
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                    // The server's certificate is checked against the fingerprint in the same way
                    // as the client's.
                    verify(serverCertificate.getCertificate());
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                    // Answers the server's certificate request with the same shared certificate
                    // and key.
                    return signer(context);
                }
            };
        }

        @Override
        public void notifyHandshakeComplete() {
            export(context);
        }
    }
}
