package com.norvanix.sfu.track;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.media.impl.MediaEndpoint;
import com.norvanix.sfu.session.track.MediaTrack;

import java.nio.ByteBuffer;

/**
 * One forwarding link: a published track and a subscriber's copy of it, with the temporal layer
 * the subscriber asked for. It sends the source's RTP to the copy's peer as the copy's stream and
 * passes the peer's key frame requests back to the publisher.
 */
public class TrackHandle implements com.norvanix.sfu.routing.TrackHandle {
    final MediaTrack source;
    final MediaTrack sink;
    volatile String tid;
    private long sourceSsrc = -1;
    private int seqOffset;
    private long timestampOffset;
    private int lastSeq;
    private long lastTimestamp;

    TrackHandle(MediaTrack source, MediaTrack sink) {
        this.source = source;
        this.sink = sink;
    }

    /**
     * Sends a packet of the source to the copy's peer with the copy's SSRC and payload type and
     * without header extensions (their ids are the publisher's). Only the copy's simulcast layer
     * goes; a switch to another layer keeps the sequence numbers and timestamps running on.
     */
    public synchronized void forward(byte[] rtp, String layer) {
        MediaEndpoint peer = MediaEndpoint.get(sink.getOwnerPin());
        if (peer == null || sink.isMute() || sink.getDirection() == MediaDirection.inactive
                || layer != null && !layer.equals(sink.getQuality())) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(rtp);
        int first = rtp[0] & 0xFF;
        int header = 12 + 4 * (first & 0x0F);
        int extension = (first & 0x10) == 0 ? 0 : 4 + 4 * (in.getShort(header + 2) & 0xFFFF);
        long ssrc = in.getInt(8) & 0xFFFFFFFFL;
        int seq = in.getShort(2) & 0xFFFF;
        long timestamp = in.getInt(4) & 0xFFFFFFFFL;
        boolean switched = sourceSsrc >= 0 && ssrc != sourceSsrc;
        if (switched) {
            seqOffset = lastSeq + 1 - seq;
            timestampOffset = lastTimestamp + 1 - timestamp;
        }
        sourceSsrc = ssrc;
        lastSeq = (seq + seqOffset) & 0xFFFF;
        lastTimestamp = (timestamp + timestampOffset) & 0xFFFFFFFFL;
        byte[] out = new byte[rtp.length - extension];
        System.arraycopy(rtp, 0, out, 0, header);
        System.arraycopy(rtp, header + extension, out, header, out.length - header);
        ByteBuffer.wrap(out).put(0, (byte) (first & ~0x10)).put(1, (byte) ((rtp[1] & 0x80) | sink.getPayloadType()))
                .putShort(2, (short) lastSeq).putInt(4, (int) lastTimestamp).putInt(8, (int) sink.getSsrc());
        peer.send(out);
        sink.getStatistics().count(out.length);
        if (switched) {
            requestKeyFrame();
        }
    }

    /**
     * Asks the publisher for a key frame of the stream forwarded to the copy (an RTCP PLI).
     */
    public void requestKeyFrame() {
        MediaEndpoint publisher = MediaEndpoint.get(source.getOwnerPin());
        long ssrc = sourceSsrc >= 0 ? sourceSsrc : source.getSsrc();
        if (publisher != null && ssrc > 0) {
            publisher.send(ByteBuffer.allocate(12).put((byte) 0x81).put((byte) 206).putShort((short) 2)
                    .putInt((int) sink.getSsrc()).putInt((int) ssrc).array());
        }
    }

    @Override
    public String toString() {
        return "TrackHandle{" + source.getId() + " -> " + sink.getOwnerPin() + "/" + sink.getMid() + ", tid=" + tid + "}";
    }
}
