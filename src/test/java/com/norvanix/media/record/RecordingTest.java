/*
 * Starts the server once for the class and publishes a sample FLV over RTMP from a separate
 * thread. It then records the resulting MediaSession and checks each MP4 with FFmpeg for codecs, a
 * key frame first on the video track, and duration. The second test also turns on rotation and a
 * hook script, restoring both settings afterwards. waitUntil polls every 20 ms for up to ten
 * seconds and fails if the condition still does not hold.
 */
package com.norvanix.media.record;

import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.rtmp.RtmpStreamTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.AV_TIME_BASE;

/**
 * A stream published over RTMP is recorded into MP4 files of H.264 and AAC.
 */
public class RecordingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Both tests share this server, so each publishes under its own stream name.
        Server.main(new String[0]);
    }

    @Test(timeout = 60000)
    public void recordsPublishedStreamUntilStopped() throws Exception {
        // publish returns only once the session exists and knows its audio codec, so publisherOf
        // is not null here.
        Thread publisher = publish("rec-one");
        MediaSession session = WCS4Handler.publisherOf("rec-one");
        // With a null name, the file is named from the stream and the session id, as the assertion
        // below expects.
        Assert.assertTrue(session.startRecording(null));
        FileRecorder recorder = session.getFileRecorder();
        waitUntil(recorder::isRecording);
        // About 2.5 s of recording, so the accepted duration is 1.5 to 3.5 s.
        Thread.sleep(2500);
        session.stopRecording();
        List<String> files = recorder.getRecordedFiles();
        Assert.assertEquals(List.of("rec-one-" + session.getId() + ".mp4"), files);
        double duration = check(files.get(0));
        Assert.assertTrue("duration " + duration, duration > 1.5 && duration < 3.5);
        // Once the publisher thread ends, the session must drop out of the handler, and
        // startRecording on it must then return false.
        publisher.join();
        waitUntil(() -> WCS4Handler.publisherOf("rec-one") == null);
        Assert.assertFalse(session.startRecording(null));
    }

    @Test(timeout = 60000)
    public void rotatesOnKeyFrameAndRunsHookForEachFile() throws Exception {
        File hooked = new File(Config.getFullPath("hooked.txt"));
        File hook = new File(Config.getFullPath("hook.sh"));
        // The hook appends its two arguments as one line to hooked.txt; the test expects the
        // stream name and then the file name.
        Files.writeString(hook.toPath(), "#!/bin/sh\necho \"$1 $2\" >> " + hooked + "\n");
        hook.setExecutable(true);
        // Output from earlier runs is removed so the file holds only this run's lines.
        hooked.delete();
        Settings.ON_RECORD_HOOK_SCRIPT.setValue(hook.getPath());
        // A rotation time of 1 with 3.5 s of recording must give exactly two files, the second
        // named with the suffix -1.
        Settings.RECORD_ROTATION_TIME.setValue(1);
        try {
            Thread publisher = publish("rec-two");
            MediaSession session = WCS4Handler.publisherOf("rec-two");
            session.startRecording("rotated");
            waitUntil(session.getFileRecorder()::isRecording);
            Thread.sleep(3500);
            session.stopRecording();
            Assert.assertEquals(List.of("rotated.mp4", "rotated-1.mp4"), session.getFileRecorder().getRecordedFiles());
            check("rotated.mp4");
            check("rotated-1.mp4");
            // Waits for both lines, since the hook's output may land after stopRecording returns.
            // The expected length is that of the two lines with their newlines.
            waitUntil(() -> hooked.length() >= "rec-two rotated.mp4\nrec-two rotated-1.mp4\n".length());
            Assert.assertEquals(List.of("rec-two rotated.mp4", "rec-two rotated-1.mp4"), Files.readAllLines(hooked.toPath()));
            publisher.join();
        } finally {
            // Clears the hook and rotation so that later tests record one file without a hook.
            Settings.ON_RECORD_HOOK_SCRIPT.setValue("");
            Settings.RECORD_ROTATION_TIME.setValue(0);
        }
    }

    private static Thread publish(String name) throws InterruptedException {
        Thread publisher = new Thread(() -> RtmpStreamTest.publish(RecordingTest.class.getResource("/media/av.flv").getPath(),
                "rtmp://127.0.0.1:1935/live/" + name));
        publisher.start();
        // publisherOf is checked for null before its codec is read.
        waitUntil(() -> WCS4Handler.publisherOf(name) != null && WCS4Handler.publisherOf(name).getAudioCodec() != null);
        return publisher;
    }

    /**
     * Asserts that the recorded file holds H.264 and AAC, its video from a key frame; returns its
     * duration in s.
     */
    private static double check(String name) {
        AVFormatContext input = new AVFormatContext(null);
        // Recorded files are looked up under the configured record directory.
        Set<Integer> codecs = RtmpStreamTest.openCodecs(input, new File(Config.getFullPath(Settings.RECORD_DIR.getValue()), name).getPath(), null);
        Assert.assertEquals(Set.of(AV_CODEC_ID_H264, AV_CODEC_ID_AAC), codecs);
        AVPacket packet = av_packet_alloc();
        // Skips packets until the first one on the H.264 stream, unreferencing each skipped
        // packet. If reading fails first, the key flag check below fails.
        while (av_read_frame(input, packet) >= 0 && input.streams(packet.stream_index()).codecpar().codec_id() != AV_CODEC_ID_H264) {
            av_packet_unref(packet);
        }
        Assert.assertTrue((packet.flags() & AV_PKT_FLAG_KEY) != 0);
        av_packet_free(packet);
        // input.duration() counts AV_TIME_BASE units (microseconds), so this gives seconds.
        double duration = input.duration() / (double) AV_TIME_BASE;
        avformat_close_input(input);
        return duration;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
