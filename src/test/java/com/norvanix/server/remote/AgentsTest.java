package com.norvanix.server.remote;

import com.norvanix.media.rtp.frame.video.params.SeqParamSet;
import com.norvanix.media.rtp.frame.video.params.SpsCodec;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;
import com.norvanix.server.ws.WsTestClient;
import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norvanix.server.ws.WsTestClient.map;

/**
 * A stream republished over RTMP by a transponder and transcoded over the REST API to the size
 * asked; an MP4 of the media dir played by its vod-live:// name.
 */
public class AgentsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    @Test(timeout = 60000)
    public void transponderCopyIsTranscoded() throws Exception {
        StreamSession source = new StreamSession("agents-source");
        source.start(6000);
        TransponderStartup startup = new TransponderStartup();
        startup.setMediaSessionId(source.getMediaSessionId());
        startup.setRtmpUrl("rtmp://127.0.0.1:" + Settings.RTMP_PORT.getValue() + "/live");
        startup.setStreamName("agents-copy");
        TransponderManager.getInstance().startTransponder(startup);
        StreamWaiter.waitForStream("agents-copy", 6000);

        // Without an encoder the transcoder can't start: it leaves neither list, and its names are free.
        Assert.assertEquals(500, post("transcoder/pull", "{\"uri\": \"transcoder://agents\", \"remoteStreamName\": \"agents-copy\", "
                + "\"localStreamName\": \"agents-small\"}").statusCode());
        Assert.assertFalse(post("transcoder/findAll", "{}").body().contains("agents-small"));
        Assert.assertFalse(post("stream/findAll", "{}").body().contains("agents-small"));
        Assert.assertEquals(200, post("transcoder/pull", "{\"uri\": \"transcoder://agents\", \"remoteStreamName\": \"agents-copy\", "
                + "\"localStreamName\": \"agents-small\", \"encoder\": {\"width\": 176, \"height\": 144, \"fps\": 10}}").statusCode());
        String small = MediaSessionRegistry.getInstance().findByName("agents-small").getId();
        StreamWaiter.waitForMediaSession(small, 6000);
        SeqParamSet sps = SpsCodec.parse(MediaSessionRegistry.getInstance().getById(small).getSps());
        Assert.assertEquals(176, (sps.picWidthInMbsMinus1 + 1) * 16);
        Assert.assertEquals(144, (sps.picHeightInMapUnitsMinus1 + 1) * 16);
        Assert.assertEquals(200, post("transcoder/terminate", "{\"localStreamName\": \"agents-small\"}").statusCode());
        Assert.assertTrue(TranscoderAgentRegistry.getInstance().getAgents().isEmpty());
        Assert.assertNull(MediaSessionRegistry.getInstance().getById(small));

        source.close();
        StreamWaiter.waitUntil(() -> TransponderManager.getInstance().getTransponders().isEmpty()
                && MediaSessionRegistry.getInstance().findByName("agents-copy") == null, 6000);
    }

    @Test(timeout = 30000)
    public void vodFilePlaysByItsUri() throws Exception {
        WsTestClient client = new WsTestClient();
        client.send("connection", map("appKey", "defaultApp", "mediaProviders", new String[]{"Flash"}));
        client.next("getVersion");
        client.send("playStream", map("name", "vod-live://vodLoopTest.mp4", "mediaSessionId", "agents-vod", "mediaProvider", "Flash"));
        Assert.assertEquals("PLAYING", client.next("notifyStreamStatusEvent").get("status"));
        Assert.assertEquals(409, post("vod/pull", "{\"uri\": \"vod-live://vodLoopTest.mp4\", \"localStreamName\": \"v\"}").statusCode());
        Assert.assertEquals(200, post("vod/terminate", "{\"uri\": \"vod-live://vodLoopTest.mp4\"}").statusCode());
        Assert.assertEquals("STOPPED", client.next("notifyStreamStatusEvent").get("status"));
        client.close();
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Settings.REST_PORT.getValue() + "/rest-api/" + path))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
