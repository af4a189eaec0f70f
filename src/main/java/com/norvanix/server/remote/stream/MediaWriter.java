/*
 * Forwards one media session's frames to a remote URL through an FLV muxer, on a daemon thread of
 * its own. onFrame queues frames from the session's threads, and run takes them in order. run
 * opens the output only at a key frame, once SPS and PPS are known and, if the client has audio,
 * the audio config too. It then writes video and AAC audio timed from that key frame. stop, or the
 * session's own stop, sets the flags, detaches the writer and queues an END marker that wakes run,
 * which closes the output and then calls onEnd on the writer thread.
 */
package com.norvanix.server.remote.stream;

import com.norvanix.media.chunk.AudioChunk;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.output.ffmpeg.FFMuxer;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.media.utils.TimestampShifter;
import com.norvanix.server.rtmp.rtmp.server.RtmpConnection;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.javacpp.BytePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a session's H.264 and AAC frames as they are to a url (rtmp://) with FFmpeg's FLV muxer,
 * from a key frame on once the codec config is known, in ms from that frame. It ends when stopped,
 * when the session stops or when a write fails; then onEnd runs.
 */
public class MediaWriter implements FrameListener, Runnable {

    private static final Logger log = LoggerFactory.getLogger(MediaWriter.class);
    /**
     * Marker compared by identity only; the loop exits on it, so its empty data is never written.
     */
    private static final MediaFrame END = new AudioFrame(null, new byte[0], 0, 0);

    private final MediaSession session;
    private final String url;
    private final Runnable onEnd;
    /**
     * Unbounded handoff between the session's threads and the writer thread; add never blocks, so
     * onFrame never stalls the session.
     */
    private final BlockingQueue<MediaFrame> frames = new LinkedBlockingQueue<>();
    /**
     * Volatile so the writer thread sees a stop after its next take; frames still queued behind it
     * are then dropped.
     */
    private volatile boolean stopped;
    /**
     * One native byte passed as the opaque of FFmpeg's interrupt callback in open; stop sets it to
     * 1.
     */
    private final BytePointer stopFlag = new BytePointer(1).put((byte) 0);

    public MediaWriter(MediaSession session, String url, Runnable onEnd) {
        this.session = session;
        this.url = url;
        this.onEnd = onEnd;
        // Registered before the thread starts; frames that arrive first simply wait in the queue.
        session.addListener(this);
        Thread thread = new Thread(this, "MediaWriter-" + session.getName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        frames.add(frame);
    }

    @Override
    public void onStop(MediaSession session) {
        stop();
    }

    public void stop() {
        stopped = true;
        // Set before END is queued, so the flag is already 1 when run wakes.
        stopFlag.put((byte) 1);
        session.removeListener(this);
        // Wakes a take that is blocked on an empty queue; a second stop only adds an END that is
        // never read.
        frames.add(END);
    }

    @Override
    public void run() {
        FFMuxer output = null;
        CodecFormat aac = null;
        long base = 0;
        try {
            for (MediaFrame frame = frames.take(); frame != END && !stopped; frame = frames.take()) {
                if (output == null) {
                    // Until this holds, every frame is dropped, audio included, so the output
                    // starts with a decodable key frame that has its parameter sets.
                    if (frame.getFrameType() != FrameType.videoFrameKey || session.getSps() == null || session.getPps() == null
                            || session.getMediaClient().hasAudio() && session.getAudioConfig() == null) {
                        continue;
                    }
                    // Sync time of the opening key frame, in ms; open shifts output times by it,
                    // and audio earlier than it is skipped below.
                    base = frame.getSyncTime();
                    // Read at the same moment as open reads the config, so audio is written only
                    // when open added an audio stream.
                    aac = session.getAudioConfig() == null ? null : session.getAudioCodec();
                    output = open(base);
                }
                if (frame instanceof H264Frame) {
                    output.writeVideo(session.withParameterSets((H264Frame) frame), null);
                } else if (aac != null && frame.getSyncTime() >= base
                        && RtmpConnection.AAC.equalsIgnoreCase(((AudioFrame) frame).getCodec().getName())) {
                    // Only AAC frames at or after base get here; earlier ones would fall before
                    // the first video frame. Their time is given in samples at the config's sample
                    // rate.
                    output.writeAudio(new AudioChunk(aac, frame.getData(false), TimeUtils.toSamples(frame.getSyncTime(),
                            aac.getSampleRate()), 0), null);
                }
            }
        } catch (InterruptedException e) {
            // Falls through to the same cleanup as a normal end.
            log.info("Writer of {} interrupted", session.getName());
        } catch (IOException e) {
            // A failed write ends the writer; the output is still closed and onEnd still runs.
            log.warn("Can not write {} to {}: {}", session.getName(), url, e.getMessage());
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            // Only logged, so a failed close cannot keep onEnd from running.
            log.debug("Can not finish {}: {}", url, e.getMessage());
        }
        // Covers ends that did not come from stop, such as a failed write.
        session.removeListener(this);
        log.info("Stopped writing {} to {}", session.getName(), url);
        // Runs on the writer thread after close; RemoteStream passes its own stop here.
        onEnd.run();
    }

    /**
     * The output, in ms from the given one, with an H.264 stream and, when the session has audio
     * config, an AAC stream.
     */
    private FFMuxer open(long startMs) throws IOException {
        TimestampShifter shifter = new TimestampShifter(0);
        shifter.shift(startMs, 1000);
        byte[] config = session.getAudioConfig();
        CodecFormat codec = session.getAudioCodec();
        return new FFMuxer("flv", url, shifter) {
            {
                // The instance initializer runs after the FFMuxer constructor, so context already
                // exists; stopFlag becomes the callback's opaque value.
                context.interrupt_callback().callback(MediaReader.INTERRUPT).opaque(stopFlag);
                addVideo(0, 0);
                if (config != null) {
                    // Audio config and codec are read from the session at open time, so changes
                    // made later do not reach this output.
                    addAudio(RtmpConnection.AAC, codec.getSampleRate(), codec.getChannels(), config);
                }
            }
        };
    }
}
