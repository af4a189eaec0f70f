package com.norvanix.server.hls;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.rtmp.RtmpStreamTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avformat.*;

/**
 * A stream published over RTMP is served over HLS: its playlist, and segments that hold H.264 and
 * AAC; an unknown stream is not found.
 */
public class HlsServingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    @Test(timeout = 60000)
    public void publishedStreamIsServedOverHls() throws Exception {
        Thread publisher = new Thread(() -> RtmpStreamTest.publish(HlsServingTest.class.getResource("/media/av.flv").getPath(),
                "rtmp://127.0.0.1:1935/live/hls-test"));
        publisher.start();
        while (WCS4Handler.publisherOf("hls-test") == null) {
            Thread.sleep(20);
        }
        String url = "http://127.0.0.1:" + Settings.HLS_HTTP_PORT.getValue();
        HttpClient http = HttpClient.newHttpClient();
        Assert.assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(url + "/nobody/nobody.m3u8")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
        HttpResponse<String> playlist = http.send(HttpRequest.newBuilder(URI.create(url + "/hls-test/hls-test.m3u8")).build(),
                HttpResponse.BodyHandlers.ofString());
        Assert.assertEquals(200, playlist.statusCode());
        Assert.assertTrue(playlist.body(), playlist.body().contains("#EXTINF"));

        AVFormatContext input = new AVFormatContext(null);
        Set<Integer> codecs = RtmpStreamTest.openCodecs(input, url + "/hls-test/hls-test.m3u8", null);
        avformat_close_input(input);
        Assert.assertEquals(Set.of(AV_CODEC_ID_H264, AV_CODEC_ID_AAC), codecs);
        publisher.join();
    }
}
