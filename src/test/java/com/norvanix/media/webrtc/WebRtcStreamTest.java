/*
 * Runs the real server and a small HTTP server that serves stream.html and records every request
 * body as a result. The page posts status lines such as "publish PUBLISHING" and "play stats
 * connected …", and next waits for one that matches. FFmpeg then opens the stream over RTMP and
 * decodes one H.264 frame. The finally destroys Chromium's child processes and Chromium, then
 * stops the HTTP server.
 */
package com.norvanix.media.webrtc;

import com.norvanix.server.Server;
import com.norvanix.server.rtmp.RtmpStreamTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Headless Chromium with a fake camera and microphone publishes a stream to the default
 * application over WebRTC; an RTMP player gets its H.264, which decodes, and its audio as AAC; a
 * second page plays it back over WebRTC. Skipped where /usr/bin/chromium is missing.
 */
public class WebRtcStreamTest {

    private static final File CHROMIUM = new File("/usr/bin/chromium");

    /**
     * Filled by the HTTP server's handler thread and read by next on the test thread.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Test
    public void browserPublishesAndPlaysBack() throws Exception {
        // Without an executable Chromium the test is skipped, not failed.
        Assume.assumeTrue(CHROMIUM.canExecute());
        Server.main(new String[0]);
        byte[] page = getClass().getResourceAsStream("/webrtc/stream.html").readAllBytes();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // A POST gets an empty reply and anything else gets the page. Every request body is
            // still added to results; the empty bodies of GETs match none of the predicates.
            byte[] body = "POST".equals(exchange.getRequestMethod()) ? new byte[0] : page;
            results.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // -1 tells HttpServer that no body follows; 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The fake device flags give getUserMedia a camera and microphone without a prompt, and
        // the user data lives in a new temporary directory under target. The query passes the
        // stream name and the server's WebSocket address on port 8080.
        Process chromium = new ProcessBuilder(CHROMIUM.getPath(), "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory(Path.of("target"), "chromium"), "--use-fake-device-for-media-stream",
                "--use-fake-ui-for-media-stream", "--allow-loopback-in-peer-connection",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/?name=webrtc-test&ws=ws://127.0.0.1:8080/")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        try {
            next(result -> result.equals("publish PUBLISHING"));
            // Play statistics must show a positive audio count, and a second video number of at
            // least 10.
            next(result -> result.startsWith("play stats connected") && value(result, "audio (\\d+)") > 0
                    && value(result, "video \\d+ (\\d+)") >= 10);
            // After the page's player: the browser takes no second key frame request within 300 ms.
            Assert.assertTrue("No H.264 frame decoded over RTMP", decodesH264("rtmp://127.0.0.1:1935/live/webrtc-test"));
        } finally {
            // destroy on the Process ends only Chromium itself, so its child processes are
            // destroyed first.
            chromium.descendants().forEach(ProcessHandle::destroy);
            chromium.destroy();
            chromium.waitFor(10, TimeUnit.SECONDS);
            http.stop(0);
        }
    }

    /**
     * Waits up to 30 s for a result that the pages post.
     */
    private void next(Predicate<String> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        String last = "";
        // The loop starts on an empty string, then polls one second at a time; null means nothing
        // arrived yet. last keeps the latest result for the failure message. After 30 s without a
        // match the assertion fails.
        for (String result = ""; result == null || !condition.test(result); result = results.poll(1, TimeUnit.SECONDS)) {
            last = result == null ? last : result;
            Assert.assertTrue("No such result from the pages; the last: " + last, System.currentTimeMillis() < end);
        }
    }

    private static long value(String stats, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(stats);
        // Only the first match counts; no match gives 0, which fails both comparisons in the
        // caller.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private static boolean decodesH264(String url) {
        AVFormatContext input = new AVFormatContext(null);
        AVDictionary options = new AVDictionary(null);
        // rw_timeout is in microseconds, so 10000000 stops a stalled read after 10 s.
        av_dict_set(options, "rw_timeout", "10000000", 0);
        Set<Integer> codecs = RtmpStreamTest.openCodecs(input, url, options);
        Assert.assertEquals(Set.of(AV_CODEC_ID_H264, AV_CODEC_ID_AAC), codecs);
        // -1 and -1 ask for no particular stream and no related stream.
        int video = av_find_best_stream(input, AVMEDIA_TYPE_VIDEO, -1, -1, (PointerPointer<?>) null, 0);
        AVCodecContext decoder = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
        avcodec_parameters_to_context(decoder, input.streams(video).codecpar());
        avcodec_open2(decoder, null, (AVDictionary) null);
        AVPacket packet = av_packet_alloc();
        AVFrame frame = av_frame_alloc();
        boolean decoded = false;
        while (!decoded && av_read_frame(input, packet) >= 0) {
            // Packets from other streams leave decoded false. A receive that needs more input
            // returns a negative code, so reading simply continues.
            decoded = packet.stream_index() == video && avcodec_send_packet(decoder, packet) >= 0 && avcodec_receive_frame(decoder, frame) >= 0;
            av_packet_unref(packet);
        }
        avcodec_free_context(decoder);
        avformat_close_input(input);
        return decoded;
    }
}
