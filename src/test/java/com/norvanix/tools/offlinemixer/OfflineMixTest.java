/*
 * Runs the offline mixer on a two-participant MP4 in a child JVM, whose main builds an
 * Mp4MultipleStreamProcessor for a 640×360 mix and exits when the mix is done. The test serves a
 * local HTTP endpoint for the completion report and checks the exit code, the report and the mixed
 * file's tracks, once single-threaded and once multithreaded. It then decodes the result to check
 * that both colours and both tones are present. A second test writes two audio streams with the
 * multiple writer, removes one before close and expects both tracks in the file.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.IFileOutputWriter;
import com.norvanix.media.output.ffmpeg.OutputTaskWriter;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerBootstrap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;
import org.junit.Assert;
import org.junit.Test;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;

/**
 * Behind the license check, as OfflineMP4Mixer runs after it: a recording of two participants
 * (made by JavaMultipleFileOutputWriter: alice, red, 440 Hz, from 0 to 3 s; bob, blue, 880 Hz,
 * from 0.5 s) is mixed in a JVM of its own, which the mix ends, on one thread and on two.
 */
public class OfflineMixTest {

    /**
     * The mixing JVM: media file, callback URL, multithreading.
     */
    public static void main(String[] args) throws Exception {
        ServerBootstrap.init();
        SettingsLoader.init();
        OfflineMixerAgentFilter config = new OfflineMixerAgentFilter();
        config.setMixerVideoWidth(640);
        config.setMixerVideoHeight(360);
        config.setMultithreading(Boolean.parseBoolean(args[2]));
        // args[0] is the media file and args[1] the callback URL; the report carries task id 42,
        // which the test then looks for in the callback body.
        Mp4MultipleStreamProcessor processor = new Mp4MultipleStreamProcessor(config, args[0], new OfflineMixerCallback(args[1]),
                new RecordReport(0, 42, args[0], "tag"), true);
        // args[2] chooses between the threaded and the single-threaded run.
        if (config.isMultithreading()) {
            processor.processWithThreads();
        } else {
            processor.process();
        }
    }

    @Test(timeout = 120000)
    public void mixesBothParticipantsIntoOneFile() throws Exception {
        // The input is checked first, so a bad test file fails here rather than in the mix: bob's
        // video track must start at 520 ms with one 500 ms pause.
        String input = getClass().getResource("/media/two-participants.mp4").getPath();
        String tracks = Mp4MultipleStreamProcessor.getTracksInfoInString(input);
        Assert.assertTrue(tracks, tracks.contains("2 bob: video h264, start 520 ms, pauses [500] ms"));
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // Port 0 gives a free port. The handler queues each request body and answers 200 with -1,
        // meaning no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        File mixed = new File(Config.getFullPath(Settings.MULTI_RECORD_DIR.getValue()), "two-participants_mixed.mp4");
        try {
            // Mixes single-threaded, then multithreaded, deleting the previous output first so
            // each check reads the file this run wrote.
            for (String threads : new String[]{"false", "true"}) {
                mixed.delete();
                // A new JVM with the same class path and norvanix.home runs this class's main;
                // inheritIO sends its output to the test's own output.
                Process mix = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                        "-Dnorvanix.home=" + System.getProperty("norvanix.home"),
                        getClass().getName(), input, "http://127.0.0.1:" + server.getAddress().getPort() + "/report", threads).inheritIO().start();
                Assert.assertEquals(0, mix.waitFor());
                String report = reports.poll(1, TimeUnit.SECONDS);
                // The report must name task 42 and the one mixed file with a duration from 2900 to
                // 3099 ms, about the 3 s of alice's recording.
                Assert.assertTrue(report, report.matches(".*\"taskId\":42,.*\"files\":\\[\"two-participants_mixed.mp4\"],\"durationsMs\":\\[(29|30)\\d\\d].*"));
                String info = Mp4MultipleStreamProcessor.getTracksInfoInString(mixed.getPath());
                // Video must be stream 0 and AAC audio stream 1, with the same duration range.
                Assert.assertTrue(info, info.matches("(?s)0 .*: video h264.*duration (29|30)\\d\\d ms\n1 .*: audio aac.*"));
            }
            // At 2 s both are on screen: alice's red gives a high V at x 160 in the left half, and
            // bob's blue a high U at x 480 in the right half of the 640-wide picture.
            AVFrame picture = decodeAt(mixed.getPath(), 0, 2);
            Assert.assertTrue(chroma(picture, 2, 160) > 200 && chroma(picture, 1, 480) > 200);
            AVFrame voices = decodeAt(mixed.getPath(), 1, 2);
            // Both tones must reach an amplitude of 0.05, while 660 Hz, between them and sent by
            // neither, must stay under 0.02.
            Assert.assertTrue(tone(voices, 440) > 0.05 && tone(voices, 880) > 0.05 && tone(voices, 660) < 0.02);
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void streamRemovedBeforeCloseKeepsItsTrack() throws Exception {
        // Each of the two streams gets 50 chunks of 160 bytes with timestamps 1000, 1020, …, 1980.
        IFileOutputWriter writer = IFileOutputWriter.createMultipleWriter("removed", new FileRecordConfig());
        List<String> names = List.of("alice", "bob");
        names.forEach(writer::addStream);
        byte[] silence = new byte[160];
        Arrays.fill(silence, (byte) 0xFF);
        for (int i = 0; i < 50; i++) {
            for (String name : names) {
                // The task's source: the writer reads only its stream name.
                OutputTaskWriter source = (OutputTaskWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{OutputTaskWriter.class}, (proxy, method, args) -> List.of(name));
                writer.writeAudio(new AudioWriterTask(source, new AudioChunk(new G711Ulaw(), silence, 1000 + i * 20, i)));
            }
        }
        // bob's stream is removed while alice's is still open; after close the file must still
        // list bob's track after alice's.
        writer.removeStream("bob");
        writer.close();
        String tracks = Mp4MultipleStreamProcessor.getTracksInfoInString(writer.getFilePath());
        Assert.assertTrue(tracks, tracks.matches("(?s)0 alice: audio aac.*\n1 bob: audio aac.*"));
    }

    /**
     * The U (1) or V (2) value at the middle height of the picture, at x.
     */
    private static int chroma(AVFrame picture, int plane, int x) {
        // In 4:2:0 the chroma planes have half the height and width, so row height/4 is their
        // middle and byte x/2 the column: with 360 rows and x 160, that is row 90, byte 80.
        return picture.data(plane).get(picture.height() / 4 * picture.linesize(plane) + x / 2) & 0xFF;
    }

    /**
     * The amplitude of the frequency in the first channel of a float planar audio frame.
     */
    private static double tone(AVFrame audio, double frequency) {
        // Giving the plane pointer a capacity of nb_samples bounds reads to the frame's samples of
        // channel 0.
        FloatPointer samples = new FloatPointer(audio.data(0)).capacity(audio.nb_samples());
        double re = 0;
        double im = 0;
        for (int i = 0; i < audio.nb_samples(); i++) {
            // Correlates the samples with a cosine and a sine at the frequency, as for one DFT
            // bin. Twice the magnitude over the sample count is the amplitude, so a sine of
            // amplitude 0.1 over whole periods gives about 0.1.
            double phase = 2 * Math.PI * frequency * i / audio.sample_rate();
            re += samples.get(i) * Math.cos(phase);
            im += samples.get(i) * Math.sin(phase);
        }
        return 2 * Math.hypot(re, im) / audio.nb_samples();
    }

    /**
     * The first frame of the stream decoded from the time (s) on.
     */
    private static AVFrame decodeAt(String path, int index, double seconds) {
        AVFormatContext input = new AVFormatContext(null);
        // Opens the file and sets up a decoder from the chosen stream's codec parameters.
        avformat_open_input(input, path, null, null);
        AVCodecContext codec = avcodec_alloc_context3(null);
        avcodec_parameters_to_context(codec, input.streams(index).codecpar());
        avcodec_open2(codec, avcodec_find_decoder(codec.codec_id()), (AVDictionary) null);
        AVPacket packet = av_packet_alloc();
        AVFrame frame = av_frame_alloc();
        while (av_read_frame(input, packet) >= 0) {
            // Packets of other streams are skipped, and a packet that gives no frame yet just lets
            // the loop go on. The time check compares pts × num with seconds × den, which avoids a
            // division: with a time base of 1/1000, 2 s needs pts ≥ 2000.
            if (packet.stream_index() == index && avcodec_send_packet(codec, packet) >= 0 && avcodec_receive_frame(codec, frame) >= 0
                    && frame.pts() * input.streams(index).time_base().num() >= seconds * input.streams(index).time_base().den()) {
                return frame;
            }
            // Releases the packet's data before the next read fills it again.
            av_packet_unref(packet);
        }
        // Reaching the end of the file without such a frame fails the test.
        throw new AssertionError("No frame at " + seconds + " s");
    }
}
