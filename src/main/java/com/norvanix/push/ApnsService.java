/*
 * Sends VoIP push notifications to Apple's push notification service through the Pushy client. One
 * lazily created instance holds an ApnsClient built from Settings values for the gateway and the
 * token signing key. sendVoipPush builds a JSON payload from call fields, sends it to the device
 * token under the app's .voip topic and logs the outcome asynchronously. Any failure while
 * building the client reaches callers of getInstance as ApnsException.
 */
package com.norvanix.push;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.PushType;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.util.ApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.jackson.JacksonApnsPayloadBuilder;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.ISoftphoneCall;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsService {

    private static final Logger log = LoggerFactory.getLogger("APNSService");

    /**
     * A push expires 60 seconds after it is created, and the gateway stops trying to deliver it
     * after that.
     */
    public static final int TTL_SECONDS = 60;

    private static ApnsService instance;

    private final ApnsClient client;

    private ApnsService() throws ApnsException {
        try {
            // The gateway, the key file path, team id and key id all come from Settings.
            client = new ApnsClientBuilder()
                    .setApnsServer(Settings.NOTIFICATION_APNS_HOST.getValue(), Settings.NOTIFICATION_APNS_PORT.getValue())
                    .setSigningKey(ApnsSigningKey.loadFromPkcs8File(
                            new File(Settings.NOTIFICATION_APNS_KEY_PATH.getValue()),
                            Settings.NOTIFICATION_APNS_TEAM_ID.getValue(),
                            Settings.NOTIFICATION_APNS_KEY_ID.getValue()))
                    .build();
        } catch (Throwable e) {
            // Any Throwable, such as an I/O error reading the key file, is rethrown with the
            // original as cause.
            throw new ApnsException(e);
        }
    }

    /**
     * Builds the client on the first call and then returns the same instance; if building fails,
     * instance stays null and the next call tries again.
     */
    public static ApnsService getInstance() throws ApnsException {
        if (instance == null) {
            instance = new ApnsService();
        }
        return instance;
    }

    /**
     * Send VOIP push notification to APNS server.
     * @param config
     * @param call
     */
    public void sendVoipPush(ClientNotificationConfig config, ISoftphoneCall call) {
        ApnsPayloadBuilder payloadBuilder = new JacksonApnsPayloadBuilder();
        payloadBuilder.addCustomProperty("id", call.getId());
        payloadBuilder.addCustomProperty("uuid", call.getUuid());
        payloadBuilder.addCustomProperty("handle", call.getCaller());
        String payload = payloadBuilder.build();
        // VoIP pushes are addressed with the app id plus a .voip suffix, e.g. com.example.app
        // becomes com.example.app.voip.
        String topic = config.getAppId() + ".voip";

        SimpleApnsPushNotification voipNotification = new SimpleApnsPushNotification(
                TokenUtil.sanitizeTokenString(config.getToken()),
                topic,
                payload,
                Instant.now().plus(TTL_SECONDS, ChronoUnit.SECONDS),
                DeliveryPriority.IMMEDIATE,
                PushType.VOIP
        );

        CompletableFuture<PushNotificationResponse<SimpleApnsPushNotification>> sendNotificationFuture =
                client.sendNotification(voipNotification);
        // sendNotification returns at once, so the caller never learns the outcome; it is only
        // logged here.
        sendNotificationFuture.whenComplete((response, cause) -> {
            // A null response means the send itself failed, and in that case cause holds the
            // error.
            if (response != null) {
                if (response.isAccepted()) {
                    log.info("Push notification accepted by APNs gateway to appId={} token={}", topic, config.getToken());
                } else {
                    log.info("Notification rejected by the APNs gateway: " +
                            response.getRejectionReason());

                    response.getTokenInvalidationTimestamp().ifPresent(timestamp -> {
                        log.info("\t…and the token is invalid as of " + timestamp);
                    });
                }
            }
            else {
                log.error("Push error: " + cause.getMessage(), cause);
            }
        });
    }
}
