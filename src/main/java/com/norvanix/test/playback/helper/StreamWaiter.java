/*
 * Polling helpers for tests. waitFor checks a condition every 20 ms until it holds or the time is
 * up, and the void waits go through waitUntil, which turns a timeout into an AssertionError. The
 * conditions read the MediaSessionRegistry, the WCS4Handler's publishers, a SipCall's state or a
 * FileRecorder.
 */
package com.norvanix.test.playback.helper;

import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.sip.call.SipCall;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Waits of the tests on the server's state; those without a result fail the test on timeout.
 */
public class StreamWaiter {

    /**
     * Whether the condition held within the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so one that already holds returns true even
        // with a timeout of 0. The wait can overshoot the timeout by one 20 ms sleep plus a check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public static void waitUntil(BooleanSupplier condition, int timeoutMs) throws InterruptedException {
        if (!waitFor(condition, timeoutMs)) {
            throw new AssertionError("Condition not met within " + timeoutMs + " ms");
        }
    }

    /**
     * No stream is publishing or playing.
     */
    public static void waitUntilIdle(int timeoutMs) throws InterruptedException {
        Set<StreamStatus> active = EnumSet.of(StreamStatus.PUBLISHING, StreamStatus.PLAYING);
        // Streams in any other status, or no streams at all, count as idle.
        waitUntil(() -> MediaSessionRegistry.getInstance().getStreams().stream().noneMatch(stream -> active.contains(stream.getStatus())),
                timeoutMs);
    }

    /**
     * A stream of this name is PUBLISHING.
     */
    public static void waitForStream(String name, int timeoutMs) throws InterruptedException {
        // Any publisher of the name counts, whatever media it has.
        waitUntil(() -> WCS4Handler.publisherOf(name) != null, timeoutMs);
    }

    /**
     * The session of this id has media: its H.264 parameter sets came.
     */
    public static void waitForMediaSession(String id, int timeoutMs) throws InterruptedException {
        waitUntil(() -> hasMedia(MediaSessionRegistry.getInstance().getById(id)), timeoutMs);
    }

    public static boolean waitForStreamRemoved(String mediaSessionId, int timeoutMs) throws InterruptedException {
        // A session counts as removed once the registry no longer finds it by id.
        return waitFor(() -> MediaSessionRegistry.getInstance().getById(mediaSessionId) == null, timeoutMs);
    }

    /**
     * The callee answered the call.
     */
    public static void waitForCallReady(SipCall call, int timeoutMs) throws InterruptedException {
        waitUntil(() -> call.getState() == SipCall.State.ESTABLISHED, timeoutMs);
    }

    public static boolean waitForRecordingStarted(FileRecorder recorder, int timeoutMs) throws InterruptedException {
        return waitFor(recorder::isRecording, timeoutMs);
    }

    public static boolean waitForRecordingStopped(FileRecorder recorder, int timeoutMs) throws InterruptedException {
        return waitFor(() -> !recorder.isRecording(), timeoutMs);
    }

    protected static boolean hasMedia(MediaSession session) {
        // A session counts as having media once its SPS is set; a missing session does not.
        return session != null && session.getSps() != null;
    }
}
