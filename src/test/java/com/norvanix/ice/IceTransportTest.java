/*
 * Builds a MediaEndpoint and ice Components whose listeners put every event (keys, packet data,
 * remote endpoints or the string "closed") on one of two queues. The tests then poll these queues
 * with five-second limits to follow the handshake step by step. Before any check is sent, each
 * side is given the other's ICE ufrag and password. The endpoint's UDP address is read from its
 * first candidate line. Each test closes its sockets, and the endpoint where one is built, at its
 * end.
 */
package com.norvanix.ice;

import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.socket.AbstractStunSocket;
import com.norvanix.ice.srt.StunSrtSocket;
import com.norvanix.ice.udp.StunUdpSocket;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.protocol.session.dtls.DtlsSession;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.session.Endpoint;
import com.norvanix.sfu.session.media.MediaClientListener;
import com.norvanix.sfu.session.media.impl.MediaEndpoint;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * ICE, DTLS-SRTP and SRTP between the server's transports and a DTLS client peer on loopback.
 */
public class IceTransportTest {

    /**
     * Plain payloads sent over the secured paths; what arrives is compared with these arrays byte
     * for byte.
     */
    private static final byte[] RTP = {(byte) 0x80, 96, 0, 1, 0, 0, 0, 90, 0, 0, 0, 7, 1, 2, 3, 4, 5};
    private static final byte[] RTCP = {(byte) 0x81, (byte) 201, 0, 1, 0, 0, 0, 7};

    /**
     * endpointEvents receives what the endpoint or the passive component reports, and peerEvents
     * what the peer or the active component reports. Both queues are unbounded, so listeners never
     * block. A poll that times out returns null.
     */
    private final BlockingQueue<Object> endpointEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> peerEvents = new LinkedBlockingQueue<>();

    /**
     * The peer sends a nominating check; the endpoint answers it and runs DTLS as the server.
     */
    @Test
    public void endpointConnectsAndCarriesSrtp() throws Exception {
        // The endpoint expects DtlsSession.getLocalFingerprint(), the same value every component's
        // DtlsSession is built with, so the handshake can complete. The refusing test gives
        // another value.
        MediaEndpoint endpoint = endpoint(DtlsSession.getLocalFingerprint());
        Component peer = peer(endpoint);
        // Port 0 lets the system choose the peer socket's port.
        StunUdpSocket socket = new StunUdpSocket(0, peer);
        // Splitting an ICE candidate line on spaces puts the address at index 4 and the port at
        // index 5, after foundation, component, transport and priority.
        String[] candidate = endpoint.getCandidates().get(0).split(" ");
        InetSocketAddress server = new InetSocketAddress(candidate[4], Integer.parseInt(candidate[5]));
        socket.sendCheck(server);

        // The cast needs the peer's first event to be its CryptoKeys; a timeout would give null
        // here.
        CryptoKeys keys = (CryptoKeys) peerEvents.poll(5, TimeUnit.SECONDS);
        // The endpoint reports its remote Endpoint before its keys, and these two polls depend on
        // that order.
        assertTrue(endpointEvents.poll(5, TimeUnit.SECONDS) instanceof Endpoint);
        assertTrue(endpointEvents.poll(5, TimeUnit.SECONDS) instanceof CryptoKeys);
        // A packet protected with the client key, with one bit of byte 14 flipped so it no longer
        // verifies.
        byte[] tampered = keys.getClientKey().protect(RTP);
        tampered[14] ^= 1;
        // The tampered packet goes first and must be dropped: the RTCP after it is the first to arrive.
        socket.send(new DatagramPacket(tampered, tampered.length), server);
        // The next assertion needs the endpoint's onPacket to deliver exactly the RTCP bytes. This
        // also shows that the tampered packet sent before it never reached onPacket.
        socket.send(new IceMessage(RTCP), server);
        assertArrayEquals(RTCP, (byte[]) endpointEvents.poll(5, TimeUnit.SECONDS));
        // The other direction: the endpoint's send must reach the peer's onPacket as the same
        // bytes.
        endpoint.send(RTP);
        assertArrayEquals(RTP, (byte[]) peerEvents.poll(5, TimeUnit.SECONDS));
        endpoint.close();
        socket.close();
    }

    @Test
    public void endpointRefusesOtherCertificate() throws Exception {
        // This value does not match the peer's fingerprint, so the endpoint must end the
        // connection and report onClosed, queued as the string "closed".
        MediaEndpoint endpoint = endpoint("sha-256 00:11");
        StunUdpSocket socket = new StunUdpSocket(0, peer(endpoint));
        String[] candidate = endpoint.getCandidates().get(0).split(" ");
        socket.sendCheck(new InetSocketAddress(candidate[4], Integer.parseInt(candidate[5])));
        assertEquals("closed", endpointEvents.poll(5, TimeUnit.SECONDS));
        socket.close();
    }

    /**
     * Two sockets over SRT: the active one checks the passive one, then DTLS and media follow.
     */
    @Test
    public void srtSocketsExchangeStunAndMedia() throws Exception {
        int port = freePort();
        // The passive component is the DTLS server (client false) and feeds endpointEvents; the
        // active one is the DTLS client and feeds peerEvents.
        Component passive = component("passive", false, endpointEvents);
        Component active = component("active", true, peerEvents);
        // Each stream gets the other agent's ufrag and password, so checks in both directions can
        // be authenticated.
        credentials(passive, active);
        credentials(active, passive);
        StunSrtSocket listener = new StunSrtSocket(port, passive);
        StunSrtSocket caller = new StunSrtSocket(freePort(), active);
        // The listener's port on the STUN local address, over the SRT transport.
        TransportAddress address = new TransportAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port, Transport.SRT);
        // The caller takes the ACTIVE type towards a host candidate at the listener's address
        // before its check goes out.
        caller.setType(CandidateTcpType.ACTIVE, new RemoteCandidate(address, active, CandidateType.HOST_CANDIDATE, "1", 1, null));
        caller.sendCheck(address);

        // Both sides must report keys before any media is sent.
        assertTrue(endpointEvents.poll(5, TimeUnit.SECONDS) instanceof CryptoKeys);
        assertTrue(peerEvents.poll(5, TimeUnit.SECONDS) instanceof CryptoKeys);
        listener.send(new IceMessage(RTP), address);
        assertArrayEquals(RTP, (byte[]) peerEvents.poll(5, TimeUnit.SECONDS));
        listener.close();
        caller.close();
    }

    /**
     * A receive that waits without a timeout ends when its socket closes, over UDP and over SRT.
     */
    @Test
    public void closeEndsWaitingReceive() throws Exception {
        // Both socket kinds run the same steps. Each has its own component feeding endpointEvents,
        // which this test never reads.
        for (AbstractStunSocket socket : List.of(new StunUdpSocket(0, component("udp", false, endpointEvents)),
                new StunSrtSocket(freePort(), component("srt", false, endpointEvents)))) {
            // The FutureTask keeps whatever receive throws, and get rethrows it wrapped in an
            // ExecutionException.
            FutureTask<Void> receive = new FutureTask<>(() -> {
                socket.receive(new DatagramPacket(new byte[1500], 1500));
                return null;
            });
            Thread thread = new Thread(receive);
            // A daemon thread, so a receive that never returns cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            // The loop only ends on WAITING, the state of an untimed wait, so close is sure to
            // meet a receive that is already blocked.
            while (thread.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            socket.close();
            // The cause must be the StunSocketClosedException thrown by receive. If get times out,
            // assertThrows fails.
            ExecutionException closed = assertThrows(ExecutionException.class, () -> receive.get(5, TimeUnit.SECONDS));
            assertTrue(closed.getCause() instanceof StunSocketClosedException);
        }
    }

    /**
     * Builds the endpoint under test; its listener posts keys, remote endpoints, packets and
     * "closed" to endpointEvents. onConnected returns the result of add, which is true on an
     * unbounded queue.
     */
    private MediaEndpoint endpoint(String peerFingerprint) throws Exception {
        MediaEndpoint endpoint = new MediaEndpoint("endpoint", null, new MediaClientListener() {
            @Override
            public boolean onConnected(CryptoKeys keys) {
                return endpointEvents.add(keys);
            }

            @Override
            public void onClosed() {
                endpointEvents.add("closed");
            }

            @Override
            public void onRemoteEndpoint(Endpoint endpoint) {
                endpointEvents.add(endpoint);
            }

            @Override
            public void onPacket(byte[] packet, boolean rtcp) {
                endpointEvents.add(packet);
            }
        }, SfuContext.create("test"));
        // The role "active" goes with the peer acting as DTLS client, leaving the endpoint on the
        // server side.
        endpoint.setRemoteFingerprint(peerFingerprint, "active");
        return endpoint;
    }

    /**
     * Crosses the credentials: the peer's stream gets the endpoint's local ufrag and password, and
     * the endpoint's connect gets the peer agent's.
     */
    private Component peer(MediaEndpoint endpoint) {
        Component peer = component("peer", true, peerEvents);
        IceMediaStream stream = peer.getParentStream();
        stream.setRemoteUfrag(endpoint.getLocalUfrag());
        stream.setRemotePassword(endpoint.getLocalPassword());
        Agent agent = stream.getParentAgent();
        endpoint.connect(List.of(), agent.getLocalUfrag(), agent.getLocalPassword(), List.of());
        return peer;
    }

    /**
     * Each component gets a fresh agent with a single media stream. client selects the DTLS role,
     * and the listener posts keys, packet data and "closed" to the given queue.
     */
    private static Component component(String name, boolean client, BlockingQueue<Object> events) {
        return new Component(Component.newAgent().createMediaStream(name), new DtlsSession(client, DtlsSession.getLocalFingerprint()),
                new Component.Listener() {
                    @Override
                    public void onConnected(AbstractStunSocket socket, InetSocketAddress remote, CryptoKeys keys) {
                        events.add(keys);
                    }

                    @Override
                    public void onPacket(IceMessage packet) {
                        events.add(packet.getData());
                    }

                    @Override
                    public void onClosed(AbstractStunSocket socket) {
                        events.add("closed");
                    }
                });
    }

    /**
     * One call covers one direction only, which is why the SRT test calls it both ways round.
     */
    private static void credentials(Component from, Component to) {
        Agent agent = to.getParentStream().getParentAgent();
        from.getParentStream().setRemoteUfrag(agent.getLocalUfrag());
        from.getParentStream().setRemotePassword(agent.getLocalPassword());
    }

    /**
     * Binds a UDP socket to a system-chosen port, then closes it and returns the number. The port
     * is only likely to stay free until the SRT socket is built on it.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }
}
