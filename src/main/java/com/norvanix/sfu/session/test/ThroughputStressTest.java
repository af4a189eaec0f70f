/*
 * Load-tests the HandlerPool by driving video and audio handlers from many threads while they are
 * constantly replaced, then prints elapsed time and the number of handle calls. A local socket
 * server is started to count and print any bytes it receives. The pool is prefilled with 20,000
 * video handlers. Then 100 threads each run 20,000 iterations that feed a key video frame and an
 * empty Speex frame to four handlers, swapping in new handlers every other iteration. The test is
 * ignored unless run explicitly.
 */
package com.norvanix.sfu.session.test;

import com.norvanix.media.frame.AudioFrame;
import com.norvanix.media.handler.AudioHandler;
import com.norvanix.media.handler.AudioStreamHandler;
import com.norvanix.media.handler.AudioTrackHandler;
import com.norvanix.media.handler.HandlerPool;
import com.norvanix.media.handler.VideoHandler;
import com.norvanix.media.handler.VideoStreamHandler;
import com.norvanix.media.handler.VideoTrackHandler;
import com.norvanix.media.rtp.format.video.FrameType;
import com.norvanix.media.rtp.format.video.VideoFrame;
import com.norvanix.media.codec.audio.speex.Speex8000;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Ignore;
import org.junit.Test;

public class ThroughputStressTest {

    public void startByteCounterServer() throws IOException {
        // Binding happens in the calling thread, so if port 7777 is busy the call fails with an
        // IOException before any thread starts.
        ServerSocket serverSocket = new ServerSocket(7777);
        Thread serverThread = new Thread(() -> {
            System.out.println("Server thread started....");
            // Only one connection is accepted. Try-with-resources closes the stream, socket and
            // server socket when reading ends or fails.
            try (serverSocket; Socket socket = serverSocket.accept(); InputStream is = socket.getInputStream()) {
                byte[] buffer = new byte[100_000];
                long secondStart = System.currentTimeMillis();
                long bytesPerSecond = 0;
                long totalBytes = 0L;
                while (true) {
                    int bytesRead = is.read(buffer);
                    // A read of -1 marks end of stream and stops the loop; a zero-byte read stops
                    // it too.
                    if (bytesRead < 1) {
                        System.out.println("End server. Received bytes: " + totalBytes);
                        break;
                    }
                    bytesPerSecond += bytesRead;
                    totalBytes += bytesRead;
                    // Once more than a second has passed, that period's byte count is printed and
                    // reset. The rate uses integer division, e.g. 2,500,000 bytes × 8 / 1,000,000
                    // = 20 Mbit/sec.
                    if ((System.currentTimeMillis() - secondStart) > 1000L) {
                        secondStart = System.currentTimeMillis();
                        long mbPerSecond = (bytesPerSecond * 8) / 1_000_000;
                        System.out.println("Bytes received: " + bytesPerSecond + " " + totalBytes + " bps: " + mbPerSecond + "Mbit/sec");
                        bytesPerSecond = 0;
                    }
                }
            } catch (Exception e) {
                System.out.println("Can not accept connecton..." + e.getMessage());
            }
        });
        // It is a daemon thread, so an open server does not keep the JVM alive after the test.
        serverThread.setDaemon(true);
        serverThread.start();
    }


    @Ignore
    @Test
    public void testStreamingLoad() throws IOException {

        Settings.STATS.setValue(true);
        startByteCounterServer();
        HandlerPool poolInst = HandlerPool.getInstance();
        //Prefill the pool with video handlers
        int streamPublisherCount = 20000;
        for (int i=0; i < streamPublisherCount; i++) {
            // Inside this method and its lambdas, hashCode() is the test instance's, so every
            // handler gets the same pair of id strings.
            VideoHandler sub = new VideoStreamHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
            poolInst.addHandler(sub);
        }

        AtomicLong handleCalls = new AtomicLong(0);

        int threadCount = 100;
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i< threadCount; i++) {
            Thread thread = new Thread(() -> {
                VideoHandler videoSubscriber1 = new VideoStreamHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                VideoHandler videoSubscriber2 = new VideoTrackHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                AudioHandler audioPublisher1 = new AudioStreamHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                AudioHandler audioPublisher2 = new AudioTrackHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                long counter = 20_000;
                poolInst.addHandlers(videoSubscriber1, videoSubscriber2, audioPublisher1, audioPublisher2);
                VideoFrame videoFrame = new VideoFrame();
                videoFrame.setFrameType(FrameType.videoFrameKey);
                videoFrame.setWidth(320);
                videoFrame.setHeight(240);

                // One empty Speex frame is built per thread and reused for every audio handle
                // call.
                AudioFrame speexFrame = new AudioFrame(new Speex8000(), new byte[]{}, System.currentTimeMillis(), System.currentTimeMillis());
                while (counter > 0) {
                    videoFrame.setTimestamp(System.currentTimeMillis());
                    videoSubscriber1.handle(videoFrame);
                    videoFrame.setTimestamp(System.currentTimeMillis());
                    videoSubscriber2.handle(videoFrame);
                    audioPublisher1.handle(speexFrame);
                    audioPublisher2.handle(speexFrame);
                    //recreate publishers
                    if (counter % 2 == 0) {
                        // The counter starts at 20,000 and is even on every other pass, so each
                        // thread replaces its four handlers 10,000 times. The old handlers are
                        // removed from the pool before the new ones are added.
                        poolInst.removeHandlers(videoSubscriber1, videoSubscriber2, audioPublisher1, audioPublisher2);
                        videoSubscriber1 = new VideoStreamHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        videoSubscriber2 = new VideoTrackHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        audioPublisher1 = new AudioStreamHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        audioPublisher2 = new AudioTrackHandler(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        poolInst.addHandlers(videoSubscriber1, videoSubscriber2, audioPublisher1, audioPublisher2);
                    }
                    counter --;
                    // Adds one per handle call above, so the printed total is 100 * 20,000 * 4 =
                    // 8,000,000.
                    handleCalls.addAndGet(4);
                }
            });
            threads.add(thread);
            thread.setDaemon(true);
            thread.start();
        }
        // Timing starts after all threads are started and ends once every one has been joined. An
        // interrupted join is printed, and joining moves on to the next thread.
        long start = System.currentTimeMillis();
        threads.forEach(thread -> {try {
            thread.join();
        } catch (InterruptedException e) {
            System.out.println("Interrupted: " + e.getMessage());
        }});
        long stop = System.currentTimeMillis();
        System.out.println("Time: " +(stop - start));
        System.out.println("Iterate: " + handleCalls.longValue());
    }


}
