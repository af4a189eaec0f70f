/*
 * Queues audio channel data for poll in arrival order; when input frames are not 20 ms long, put
 * re-cuts PCMA or PCMU into 20 ms frames. put reads the codec's name and rate, so setCodec must
 * come first. Between calls, pending holds the bytes that do not yet make up a frame and next
 * holds the frame to fill; reset clears both along with the queue.
 */
package com.norvanix.media.rtp.jitter;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.CodecFormat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the packets of an audio channel. G.711 (one byte a sample) that comes in frames
 * other than 20 ms is re-cut into 20 ms frames, numbered from 1, the remainder carried into the
 * next frame; other codecs pass unchanged.
 */
public class JitterBuffer {

    private static final int FRAME_MS = 20;
    private final Logger log;
    private final LinkedList<ChannelData> queue = new LinkedList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private CodecFormat codec;
    private int frameDuration = FRAME_MS;
    private ChannelData next;

    public JitterBuffer(Logger log) {
        this.log = log != null ? log : LoggerFactory.getLogger(JitterBuffer.class);
    }

    public void reset() {
        queue.clear();
        pending.reset();
        next = null;
    }

    public void setCodec(CodecFormat codec) {
        this.codec = codec;
    }

    /**
     * The duration (ms) of the frames put in.
     */
    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public void put(ChannelData data) {
        String name = codec.getName();
        if (frameDuration == FRAME_MS || !(name.equalsIgnoreCase("PCMA") || name.equalsIgnoreCase("PCMU"))) {
            queue.add(data);
            return;
        }
        // Only the first re-cut frame after construction or reset takes its times from a packet;
        // every later frame's times are stepped from the frame before it.
        if (next == null) {
            next = new ChannelData();
            next.setSequenceNumber(1);
            next.setTimestamp(data.getTimestamp());
            next.setRtpTimestamp(data.getRtpTimestamp());
        }
        pending.writeBytes(data.getPayload());
        byte[] bytes = pending.toByteArray();
        // Bytes per 20 ms at one byte a sample: 20 * 8000 / 1000 = 160, so 30 ms packets of 240
        // bytes yield one frame and carry 80 bytes, then two frames and carry none.
        int size = FRAME_MS * codec.getSampleRate() / 1000;
        int offset = 0;
        for (; offset + size <= bytes.length; offset += size) {
            ChannelData frame = next;
            frame.setSsrc(data.getSsrc());
            frame.setPayloadType(data.getPayloadType());
            frame.setPayload(Arrays.copyOfRange(bytes, offset, offset + size));
            frame.setSampleCount(size);
            queue.add(frame);
            next = new ChannelData();
            // The mask wraps the number at 16 bits, so 65535 is followed by 0.
            next.setSequenceNumber((frame.getSequenceNumber() + 1) & 0xFFFF);
            next.setTimestamp(frame.getTimestamp() + FRAME_MS);
            next.setRtpTimestamp(frame.getRtpTimestamp() + size);
        }
        pending.reset();
        // Only the tail past the last whole frame is kept for the next put.
        pending.write(bytes, offset, bytes.length - offset);
        if (log.isDebugEnabled()) {
            log.debug("Re-cut " + data.getPayload().length + " bytes of " + name + ", " + pending.size() + " carried");
        }
    }

    public ChannelData poll() {
        return queue.poll();
    }
}
