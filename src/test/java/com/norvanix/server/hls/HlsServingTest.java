package com.norvanix.server.hls;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.rtmp.RtmpStreamTest;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avformat.*;

/**
 * A stream published over RTMP is served over HLS: its playlist, and segments that hold H.264 and
 * AAC; an unknown stream is not found, over HTTP/1.1 and HTTP/2.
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
        // in memory, a segment of a stream that has no writer yet is not found
        Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(true);
        try {
            Assert.assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(url + "/hls-test/hls-test_0.ts")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(false);
        }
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

    /**
     * Over HTTP/1.1 and HTTP/2 (HTTPS), requests with nothing to serve get a 404: a playlist of an
     * unknown stream with a token while tokens are asked, a segment of an unknown stream while
     * segments are kept in memory, the root path; a static file of a type the platform does not
     * know goes as application/octet-stream.
     */
    @Test(timeout = 60000)
    public void requestsWithNothingToServeAreAnswered() throws Exception {
        HttpClient http = HttpClient.newBuilder().sslContext(trustingTls()).build();
        File file = new File(Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + "/plain.unknowntype"));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "plain");
        Settings.HLS_AUTH_ENABLED.setValue(true);
        Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(true);
        Settings.HLS_STATIC_ENABLED.setValue(true);
        try {
            for (String url : List.of("http://127.0.0.1:" + Settings.HLS_HTTP_PORT.getValue(),
                    "https://127.0.0.1:" + Settings.HLS_HTTPS_PORT.getValue())) {
                for (String path : List.of("/nobody/nobody.m3u8?aclAuth=token", "/nobody/nobody_0.ts", "/")) {
                    HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(url + path)).build(),
                            HttpResponse.BodyHandlers.discarding());
                    Assert.assertEquals(url + path, 404, response.statusCode());
                }
                HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(url + "/plain.unknowntype")).build(),
                        HttpResponse.BodyHandlers.discarding());
                Assert.assertEquals(url.startsWith("https") ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1,
                        response.version());
                Assert.assertEquals("application/octet-stream", response.headers().firstValue("content-type").orElse(null));
            }
        } finally {
            Settings.HLS_AUTH_ENABLED.setValue(false);
            Settings.HLS_STORE_SEGMENT_IN_MEMORY.setValue(false);
            Settings.HLS_STATIC_ENABLED.setValue(false);
        }
    }

    /**
     * On an HTTP/2 connection that carries no request, the server acknowledges the client's
     * settings and then a ping.
     */
    @Test(timeout = 20000)
    public void http2PingIsAcknowledged() throws Exception {
        try (SSLSocket socket = (SSLSocket) trustingTls().getSocketFactory().createSocket("127.0.0.1", Settings.HLS_HTTPS_PORT.getValue())) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setApplicationProtocols(new String[] {"h2"});
            socket.setSSLParameters(parameters);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0}); // SETTINGS, empty
            out.flush();
            readUpTo(in, 4, 1); // its ACK
            out.write(new byte[] {0, 0, 8, 6, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8}); // PING
            out.flush();
            readUpTo(in, 6, 1); // its ACK
        }
    }

    private static SSLContext trustingTls() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        return tls;
    }

    /**
     * Reads HTTP/2 frames up to the first one of the given type with the given flags.
     */
    private static void readUpTo(DataInputStream in, int type, int flags) throws IOException {
        while (true) {
            int length = in.readUnsignedShort() << 8 | in.readUnsignedByte();
            int frameType = in.readUnsignedByte();
            int frameFlags = in.readUnsignedByte();
            in.readNBytes(4 + length);
            if (frameType == type && frameFlags == flags) {
                return;
            }
        }
    }
}
