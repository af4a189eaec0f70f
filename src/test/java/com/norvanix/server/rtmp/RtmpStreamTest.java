package com.norvanix.server.rtmp;

import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.ws.WsTestClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norvanix.server.ws.WsTestClient.map;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.av_q2d;

/**
 * A stream published over RTMP plays over RTMP and to clients of the default application, Flash
 * and MSE (fragmented MP4 over a second WebSocket).
 */
public class RtmpStreamTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    @Test(timeout = 60000)
    public void publishedStreamPlaysUntilThePublisherStops() throws Exception {
        Thread publisher = new Thread(() -> publish(RtmpStreamTest.class.getResource("/media/av.flv").getPath(),
                "rtmp://127.0.0.1:1935/live/rtmp-test"));
        publisher.start();
        waitUntil(() -> WCS4Handler.publisherOf("rtmp-test") != null);

        WsTestClient leaving = play("leaving");
        WsTestClient client = play("staying");
        WsTestClient mse = new WsTestClient();
        mse.send("connection", map("appKey", "defaultApp", "mediaProviders", new String[]{"MSE"}));
        Object authToken = mse.next("getUserData").get("authToken");
        mse.send("playStream", map("name", "rtmp-test", "mediaSessionId", "mse", "mediaProvider", "MSE"));
        Assert.assertEquals("PLAYING", mse.next("notifyStreamStatusEvent").get("status"));
        WsTestClient media = new WsTestClient();
        media.send("connectMediaTransport", map("authToken", authToken));
        WsTestClient stranger = new WsTestClient();
        stranger.send("connectMediaTransport", map("authToken", "none"));
        Assert.assertEquals(1008, (int) stranger.closed.get(10, TimeUnit.SECONDS));
        client.send("playStream", map("name", "nobody", "mediaSessionId", "none", "mediaProvider", "Flash"));
        Assert.assertEquals("FAILED", client.next("notifyStreamStatusEvent").get("status"));
        leaving.close();
        waitUntil(() -> MediaSessionRegistry.getInstance().getById("leaving") == null);

        AVFormatContext input = new AVFormatContext(null);
        Set<Integer> codecs = openCodecs(input, "rtmp://127.0.0.1:1935/rtmp-test", null);
        avformat_close_input(input);
        Assert.assertEquals(Set.of(AV_CODEC_ID_H264, AV_CODEC_ID_AAC), codecs);

        publisher.join();
        Assert.assertEquals("STOPPED", client.next("notifyStreamStatusEvent").get("status"));
        Assert.assertNull(MediaSessionRegistry.getInstance().getByStreamName("rtmp-test"));
        client.close();
        media.closed.get(10, TimeUnit.SECONDS);
        List<String> boxes = new ArrayList<>();
        ByteBuffer mp4 = ByteBuffer.wrap(media.binary.toByteArray());
        for (int i = 0; i + 8 <= mp4.limit(); i += mp4.getInt(i)) {
            boxes.add(new String(mp4.array(), i + 4, 4));
        }
        Assert.assertEquals(List.of("ftyp", "moov", "moof", "mdat", "moof", "mdat"), boxes.subList(0, 6));
        mse.close();
    }

    private static WsTestClient play(String mediaSessionId) throws Exception {
        WsTestClient client = new WsTestClient();
        client.send("connection", map("appKey", "defaultApp", "mediaProviders", new String[]{"Flash"}));
        Assert.assertNotNull(client.next("getUserData").get("authToken"));
        client.next("getVersion");
        client.send("playStream", map("name", "rtmp-test", "mediaSessionId", mediaSessionId, "mediaProvider", "Flash"));
        Assert.assertEquals("PLAYING", client.next("notifyStreamStatusEvent").get("status"));
        return client;
    }

    /**
     * Opens the url into input and returns the codec ids of its streams.
     */
    public static Set<Integer> openCodecs(AVFormatContext input, String url, AVDictionary options) {
        Assert.assertEquals(0, avformat_open_input(input, url, null, options));
        Assert.assertTrue(avformat_find_stream_info(input, (PointerPointer<?>) null) >= 0);
        Set<Integer> codecs = new HashSet<>();
        for (int i = 0; i < input.nb_streams(); i++) {
            codecs.add(input.streams(i).codecpar().codec_id());
        }
        return codecs;
    }

    /**
     * Sends the file's packets to the url in real time.
     */
    public static void publish(String file, String url) {
        AVFormatContext in = new AVFormatContext(null);
        avformat_open_input(in, file, null, null);
        avformat_find_stream_info(in, (PointerPointer<?>) null);
        AVFormatContext out = new AVFormatContext(null);
        avformat_alloc_output_context2(out, null, "flv", url);
        for (int i = 0; i < in.nb_streams(); i++) {
            avcodec_parameters_copy(avformat_new_stream(out, null).codecpar(), in.streams(i).codecpar());
        }
        AVIOContext io = new AVIOContext(null);
        Assert.assertEquals(0, avio_open(io, url, AVIO_FLAG_WRITE));
        out.pb(io);
        avformat_write_header(out, (AVDictionary) null);
        AVPacket packet = av_packet_alloc();
        long start = System.currentTimeMillis();
        while (av_read_frame(in, packet) >= 0) {
            AVStream stream = in.streams(packet.stream_index());
            long wait = start + (long) (packet.dts() * av_q2d(stream.time_base()) * 1000) - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
            av_packet_rescale_ts(packet, stream.time_base(), out.streams(packet.stream_index()).time_base());
            av_interleaved_write_frame(out, packet);
        }
        av_write_trailer(out);
        avio_close(out.pb());
        avformat_close_input(in);
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
