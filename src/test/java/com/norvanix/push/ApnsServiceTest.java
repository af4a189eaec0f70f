package com.norvanix.push;

import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.MockApnsServerListener;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.server.ws.json.JsonMapper;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class ApnsServiceTest {

    @Test
    public void voipPushReachesGateway() throws Exception {
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        CompletableFuture<String> received = new CompletableFuture<>();
        MockApnsServer server = new MockApnsServerBuilder()
                .setServerCredentials(new X509Certificate[]{certificate.cert()}, certificate.key(), null)
                .setHandlerFactory(session -> (headers, payload) -> { })
                .setListener(new MockApnsServerListener() {
                    @Override
                    public void handlePushNotificationAccepted(Http2Headers headers, ByteBuf payload) {
                        received.complete(headers.get("apns-topic") + " " + payload.toString(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void handlePushNotificationRejected(Http2Headers headers, ByteBuf payload, RejectionReason reason, Instant timestamp) {
                        received.complete("rejected " + reason);
                    }
                }).build();
        int port = server.start(0).get();
        // The client trusts the mock gateway's certificate through the default trust store.
        File trustStore = File.createTempFile("apns", ".p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("apns", certificate.cert());
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "secret".toCharArray());
        }
        File key = File.createTempFile("apns", ".p8");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Files.writeString(key.toPath(), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Settings.NOTIFICATION_APNS_KEY_PATH.setValue(key.getPath());
        Settings.NOTIFICATION_APNS_TEAM_ID.setValue("TEAM123456");
        Settings.NOTIFICATION_APNS_KEY_ID.setValue("KEY1234567");
        Settings.NOTIFICATION_APNS_HOST.setValue("localhost");
        Settings.NOTIFICATION_APNS_PORT.setValue(port);
        try {
            ClientNotificationConfig config = new ClientNotificationConfig();
            config.setAppId("com.example.phone");
            config.setToken("<0123 4567 89ab cdef>");
            ApnsService.getInstance().sendVoipPush(config, new ISoftphoneCall() {
                public String getId() {
                    return "call-1";
                }

                public String getUuid() {
                    return "6f1c2a8e-0000-4000-8000-000000000001";
                }

                public String getCaller() {
                    return "10009";
                }
            });
            String[] push = received.get(20, TimeUnit.SECONDS).split(" ", 2);
            Assert.assertEquals("com.example.phone.voip", push[0]);
            Map<?, ?> payload = JsonMapper.getInstance().fromJson(push[1], Map.class);
            Assert.assertEquals(Map.of("aps", Map.of(), "id", "call-1", "uuid", "6f1c2a8e-0000-4000-8000-000000000001", "handle", "10009"), payload);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.shutdown().get();
        }
    }
}
