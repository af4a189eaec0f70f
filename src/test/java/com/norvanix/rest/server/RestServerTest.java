package com.norvanix.rest.server;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.test.playback.helper.StreamSession;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API over its HTTP port: a published stream is found, a missing one is 404 with the text.
 */
public class RestServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    @Test(timeout = 30000)
    public void findsStreamsOverHttp() throws Exception {
        StreamSession stream = new StreamSession("rest-test");
        stream.start(6000);
        HttpResponse<String> found = post("stream/find", "{\"name\": \"rest-test\", \"published\": true}");
        Assert.assertEquals(200, found.statusCode());
        Assert.assertTrue(found.body().contains("\"mediaSessionId\":\"" + stream.getMediaSessionId() + "\""));
        stream.close();
        HttpResponse<String> missing = post("stream/find", "{\"name\": \"rest-test\"}");
        Assert.assertEquals(404, missing.statusCode());
        Assert.assertEquals("NOT FOUND", missing.body());
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Settings.REST_PORT.getValue() + "/rest-api/" + path))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
