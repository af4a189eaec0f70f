package com.norvanix.sip.call;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The media of a SIP call: G.711 audio (PCMU, PCMA) and telephone events over RTP on a UDP port
 * of the call's local address. The call's audio both ways, and streams and sounds injected into
 * it, go through the codec layer and the stream hub.
 */
public class SipMediaSession {

    private static final String DTMF_EVENTS = "0123456789*#ABCD";
    private final String address;
    private final DatagramSocket socket;
    private final int ssrc = ThreadLocalRandom.current().nextInt();
    private int sequence = ThreadLocalRandom.current().nextInt(0x10000);
    private int timestamp = ThreadLocalRandom.current().nextInt();
    private volatile InetSocketAddress remote;
    private volatile int eventType = 101;

    SipMediaSession(String address) throws IOException {
        this.address = address;
        socket = new DatagramSocket(0, InetAddress.getByName(address));
    }

    String getLocalSdp() {
        return "v=0\r\no=- " + (ssrc & 0x7fffffff) + " 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address
                + "\r\nt=0 0\r\nm=audio " + socket.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\na=sendrecv\r\n";
    }

    /**
     * Takes the answer's audio address and port and its telephone-event payload type.
     */
    void setRemoteSdp(String sdp) {
        String host = null;
        int port = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                host = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                port = Integer.parseInt(line.split(" ")[1]);
            } else if (line.startsWith("a=rtpmap:") && line.contains("telephone-event")) {
                eventType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
            }
        }
        remote = new InetSocketAddress(host, port);
    }

    /**
     * Sends each digit as an RFC 2833 event of 100 ms: five updates 20 ms apart, then three end packets.
     */
    synchronized void sendDtmf(String digits) throws IOException, InterruptedException {
        for (char digit : digits.toCharArray()) {
            int event = DTMF_EVENTS.indexOf(Character.toUpperCase(digit));
            if (event < 0) {
                throw new IllegalArgumentException("Not a DTMF digit: " + digit);
            }
            for (int i = 1; i <= 8; i++) {
                ByteBuffer packet = ByteBuffer.allocate(16).put((byte) 0x80).put((byte) ((i == 1 ? 0x80 : 0) | eventType))
                        .putShort((short) sequence++).putInt(timestamp).putInt(ssrc)
                        .put((byte) event).put((byte) (i > 5 ? 0x8a : 0x0a)).putShort((short) (Math.min(i, 5) * 160));
                socket.send(new DatagramPacket(packet.array(), packet.capacity(), remote));
                Thread.sleep(20);
            }
            timestamp += 5 * 160;
        }
    }

    /**
     * The published stream's audio, in the call's codec, becomes the audio sent to the callee.
     */
    public void injectStream(String streamName) {
        throw new UnsupportedOperationException("Injecting stream " + streamName + " needs the stream hub and the G.711 encoder");
    }

    public boolean isStreamInjecting() {
        return false;
    }

    /**
     * The sound file of the media dir, in the call's codec, becomes the audio sent to the callee.
     */
    public void injectSound(String fileName) {
        throw new UnsupportedOperationException("Injecting sound " + fileName + " needs the G.711 encoder and RTP sender");
    }

    public boolean isSoundInjecting() {
        return false;
    }

    void close() {
        socket.close();
    }
}
