/*
 * Checks what SipMediaSession sends, using a loopback UDP socket as the remote peer. An SDP naming
 * that socket's port makes the session send there. The injected WAV must arrive as a steady RTP
 * stream, and a DTMF digit must come on the same stream.
 */
package com.norvanix.sip.call;

import com.norvanix.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Assert;
import org.junit.Test;

public class SipMediaSessionTest {

    /**
     * A sound goes to the answer's address as 20 ms packets of its codec, and DTMF events go on
     * the same RTP stream.
     */
    @Test
    public void soundAndEventsShareOneRtpStream() throws Exception {
        // Injected sounds are looked up by name in MEDIA_DIR, so it points at the test resources
        // before test.wav is named.
        Settings.MEDIA_DIR.setValue(new File("src/test/resources/media").getAbsolutePath());
        // Port 0 picks a free port; the timeout turns a missing packet into a failure instead of a
        // hang.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(2000);
            SipMediaSession session = new SipMediaSession("127.0.0.1");
            // The SDP lists formats 8 and 101 on the peer's port; the sound is expected as 8 and
            // DTMF events as 101.
            session.setRemoteSdp("v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + peer.getLocalPort() + " RTP/AVP 8 101\r\n", null);
            session.injectSound("test.wav");
            Assert.assertTrue(session.isSoundInjecting());
            RtpPacket first = receive(peer);
            RtpPacket previous = first;
            for (int i = 0; i < 20; i++) {
                RtpPacket packet = receive(peer);
                Assert.assertEquals(8, packet.getPayloadType());
                // At one byte per sample and 8000 samples per second, 20 ms is 160 bytes, and the
                // RTP timestamp advances by the same 160.
                Assert.assertEquals(160, packet.getPayload().length);
                // Sequence numbers are 16 bits and wrap, so 65535 is followed by 0.
                Assert.assertEquals((previous.getSequenceNumber() + 1) & 0xFFFF, packet.getSequenceNumber());
                Assert.assertEquals(previous.getRtpTimestamp() + 160, packet.getRtpTimestamp());
                previous = packet;
            }
            session.sendDtmf("5");
            RtpPacket event;
            // Sound packets already in flight may come first, so packets are skipped until one has
            // type 101.
            do {
                event = receive(peer);
            } while (event.getPayloadType() != 101);
            // The SSRC matches the sound's, so the events share its stream rather than starting a
            // second one.
            Assert.assertEquals(first.getSsrc(), event.getSsrc());
            // The first payload byte is the event code, which for the digit 5 is 5.
            Assert.assertEquals(5, event.getPayload()[0]);
            session.close();
        }
    }

    /**
     * Copies only the received bytes, since the 1500-byte buffer is larger than a packet.
     */
    private static RtpPacket receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return new RtpPacket(data);
    }
}
