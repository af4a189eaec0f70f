package com.norvanix.media.rtp.packetizer;

import com.norvanix.media.frame.AudioFrame;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.h264.NalUnit;
import com.norvanix.packet.RtpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Puts the frames of one stream into RTP packets, with its own SSRC and sequence numbers: an audio
 * frame into one packet, an H.264 frame as RFC 6184 does (a NAL unit that fits into a packet of
 * its own, a larger one into FU-A fragments).
 */
public class RtpPacketizer {

    private static final int MAX_PAYLOAD = 1200;
    private final long ssrc = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
    private int sequenceNumber;

    public byte[] packetize(AudioFrame frame) {
        RtpPacket packet = packet(frame.getCodec().getPt(), frame.rtpTimestamp, frame.getData(false));
        packet.setMarker(true);
        return packet.toBytes();
    }

    /**
     * The packets of a frame, the marker set on its last; the payload type is the frame's.
     */
    public List<byte[]> packetize(H264Frame frame) {
        List<RtpPacket> packets = new ArrayList<>();
        for (NalUnit unit : frame.getNalUnits()) {
            byte[] nal = unit.getBytes();
            if (nal.length <= MAX_PAYLOAD) {
                packets.add(packet(frame.getPayload(), frame.getTimestamp(), nal));
                continue;
            }
            for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD - 2) {
                int end = Math.min(nal.length, offset + MAX_PAYLOAD - 2);
                byte[] fragment = new byte[2 + end - offset];
                fragment[0] = (byte) ((nal[0] & 0xE0) | 28);
                fragment[1] = (byte) ((offset == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | (nal[0] & 0x1F));
                System.arraycopy(nal, offset, fragment, 2, end - offset);
                packets.add(packet(frame.getPayload(), frame.getTimestamp(), fragment));
            }
        }
        packets.get(packets.size() - 1).setMarker(true);
        return packets.stream().map(RtpPacket::toBytes).toList();
    }

    private RtpPacket packet(int payloadType, long rtpTimestamp, byte[] payload) {
        RtpPacket packet = new RtpPacket();
        packet.setSequenceNumber(sequenceNumber++ & 0xFFFF);
        packet.setRtpTimestamp(rtpTimestamp);
        packet.setSsrc(ssrc);
        packet.setPayloadType(payloadType);
        packet.setPayload(payload);
        return packet;
    }
}
