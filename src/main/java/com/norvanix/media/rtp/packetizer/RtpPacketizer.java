package com.norvanix.media.rtp.packetizer;

import com.norvanix.media.frame.AudioFrame;
import com.norvanix.packet.RtpPacket;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Puts audio frames into RTP packets of one stream: one frame a packet, its own SSRC and
 * sequence numbers.
 */
public class RtpPacketizer {

    private final long ssrc = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
    private int sequenceNumber;

    public byte[] packetize(AudioFrame frame) {
        RtpPacket packet = new RtpPacket();
        packet.setSequenceNumber(sequenceNumber++ & 0xFFFF);
        packet.setRtpTimestamp(frame.rtpTimestamp);
        packet.setSsrc(ssrc);
        packet.setPayloadType(frame.getCodec().getPt());
        packet.setMarker(true);
        packet.setPayload(frame.getData(false));
        return packet.toBytes();
    }
}
