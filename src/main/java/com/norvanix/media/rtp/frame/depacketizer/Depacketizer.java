/*
 * Splits RTP payloads into NAL units and gathers them in a frame that is created from the first
 * packet after the previous frame closed. Every pushed packet is recorded on that frame, even one
 * whose type is skipped. When a slice unit (type 1 or 5) is added, the frame is queued and the
 * next unit starts a new one, so parameter sets ahead of a slice travel with it. Callers push
 * packets in order and drain the queue with poll.
 */
package com.norvanix.media.rtp.frame.depacketizer;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.codec.common.CodecContext;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.h264.model.H264Frame;
import com.norvanix.media.rtp.frame.h264.model.NalUnit;
import com.norvanix.sdk.client.MediaClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Rebuilds H.264 frames from RTP payloads (RFC 6184: single NAL units, STAP-A, FU-A). The payload
 * alone bounds a frame: it ends with the end of a slice. A frame takes its timing from its first
 * packet.
 */
public class Depacketizer {

    private final MediaClient client;
    private final LinkedList<MediaFrame> frames = new LinkedList<>();
    private H264Frame frame;
    /**
     * Bytes of the FU-A unit being rebuilt; null between units, so continuation packets with no
     * start packet before them are dropped.
     */
    private ByteArrayOutputStream fragment;

    public Depacketizer(CodecContext context, MediaClient client) {
        this.client = client;
    }

    public void push(ChannelData data) {
        byte[] payload = data.getPayload();
        frame(data).getChannelData().add(data);
        int type = payload[0] & 0x1F;
        if (type == 24) {
            // STAP-A: each unit is a 16-bit big-endian size followed by its bytes; e.g. 00 05 and
            // five bytes move i by 7, and a size that runs past the end is clamped.
            for (int i = 1; i + 2 < payload.length; ) {
                int size = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                add(Arrays.copyOfRange(payload, i + 2, Math.min(i + 2 + size, payload.length)), data);
                i += 2 + size;
            }
        } else if (type == 28) {
            if ((payload[1] & 0x80) != 0) {
                fragment = new ByteArrayOutputStream();
                // Rebuilds the NAL header from the indicator's F and NRI bits and the FU header's
                // type bits.
                fragment.write((payload[0] & 0xE0) | (payload[1] & 0x1F));
            }
            if (fragment != null) {
                fragment.write(payload, 2, payload.length - 2);
                if ((payload[1] & 0x40) != 0) {
                    add(fragment.toByteArray(), data);
                    fragment = null;
                }
            }
        } else if (type > 0 && type < 24) {
            add(payload, data);
        }
    }

    private H264Frame frame(ChannelData data) {
        if (frame == null) {
            frame = new H264Frame(client);
            frame.setTimestamp(data.getRtpTimestamp());
            frame.setSyncTime(data.getTimestamp());
        }
        return frame;
    }

    private void add(byte[] nal, ChannelData data) {
        frame(data).addNalUnit(new NalUnit(ChannelBuffers.wrappedBuffer(nal)));
        int type = nal[0] & 0x1F;
        if (type == 1 || type == 5) {
            frames.add(frame);
            frame = null;
        }
    }

    /**
     * The next whole frame, null when there is none.
     */
    public MediaFrame poll() {
        return frames.poll();
    }
}
