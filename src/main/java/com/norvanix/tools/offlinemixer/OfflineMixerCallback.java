package com.norvanix.tools.offlinemixer;

import com.norvanix.media.output.ffmpeg.IRecordCallback;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.server.ws.json.JsonMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a finished offline mix: POSTs the report as JSON to the callback URL of the mixer config.
 */
public class OfflineMixerCallback implements IRecordCallback {

    private static final Logger log = LoggerFactory.getLogger("OfflineMixerCallback");
    private final String url;

    public OfflineMixerCallback(String url) {
        this.url = url;
    }

    /**
     * Blocking I/O: the recorder's closing task calls it after cancelling itself, interrupted.
     */
    @Override
    public void onRecordComplete(RecordReport report) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                body.write(JsonMapper.getInstance().toJson(report).getBytes(StandardCharsets.UTF_8));
            }
            log.info("Sent the record report to " + url + ": " + connection.getResponseCode());
        } catch (Exception e) {
            log.error("Failed to send the record report to " + url, e);
        }
    }
}
