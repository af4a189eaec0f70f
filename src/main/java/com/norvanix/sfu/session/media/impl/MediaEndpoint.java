package com.norvanix.sfu.session.media.impl;

import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.Component;
import com.norvanix.ice.socket.AbstractStunSocket;
import com.norvanix.ice.udp.StunUdpSocket;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.protocol.session.dtls.DtlsSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.session.Endpoint;
import com.norvanix.sfu.session.media.MediaClient2;
import com.norvanix.sfu.session.media.MediaClientListener;
import com.norvanix.sfu.session.track.MediaTrack;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.slf4j.Logger;

/**
 * The WebRTC transport of a media session: a lite ICE agent with one UDP host candidate (RTP and
 * RTCP on one port) from the media port range, DTLS-SRTP on the pair the peer nominates, and
 * SRTP/SRTCP both ways. Unprotected packets go to the listener's onPacket; {@link #send} protects
 * packets for the peer.
 */
public class MediaEndpoint implements MediaClient2, Component.Listener {

    private static final AtomicInteger nextPort = new AtomicInteger();

    private final Logger log;
    private final MediaClientListener listener;
    private final Agent agent = Component.newAgent();
    private final Component component;
    private final StunUdpSocket socket;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile InetSocketAddress remote;

    public MediaEndpoint(String id, MediaClient client, MediaClientListener listener, SfuContext context) throws IOException {
        log = context.getLogger(MediaEndpoint.class);
        this.listener = listener;
        agent.setControlling(false);
        component = new Component(agent.createMediaStream(id), new DtlsSession(false, null), this);
        int from = Settings.MEDIA_PORT_FROM.getValue();
        int count = Settings.MEDIA_PORT_TO.getValue() - from + 1;
        StunUdpSocket bound = null;
        int port = 0;
        for (int i = 0; i < count && bound == null; i++) {
            port = from + Math.floorMod(nextPort.getAndIncrement(), count);
            try {
                bound = new StunUdpSocket(port, component);
            } catch (Exception e) {
                log.debug("Media port {} is taken", port);
            }
        }
        if (bound == null) {
            agent.free();
            throw new IOException("No free media port from " + from + " to " + (from + count - 1));
        }
        socket = bound;
        component.addLocalCandidate(new HostCandidate(
                new TransportAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port, Transport.UDP), component));
    }

    /**
     * Takes the peer's DTLS fingerprint and role from its SDP (a=fingerprint, a=setup); this side is
     * the DTLS client only when the peer is passive.
     */
    public void setRemoteFingerprint(String fingerprint, String setup) {
        component.setDtlsSession(new DtlsSession("passive".equals(setup), fingerprint));
    }

    @Override
    public void connect(List<String> candidates, String ufrag, String pwd, List<MediaTrack> tracks) {
        IceMediaStream stream = component.getParentStream();
        stream.setRemoteUfrag(ufrag);
        stream.setRemotePassword(pwd);
    }

    /**
     * Sends an RTP or RTCP packet to the peer, protected; dropped before the transport is connected.
     */
    public void send(byte[] packet) {
        if (remote != null) {
            socket.send(new IceMessage(packet), remote);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            socket.close();
            agent.free();
            listener.onClosed();
        }
    }

    @Override
    public String getLocalUfrag() {
        return agent.getLocalUfrag();
    }

    @Override
    public String getLocalPassword() {
        return agent.getLocalPassword();
    }

    @Override
    public String getFingerprint() {
        return DtlsSession.getLocalFingerprint();
    }

    @Override
    public List<String> getCandidates() {
        return component.getLocalCandidates().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Override
    public void onConnected(AbstractStunSocket socket, InetSocketAddress remote, CryptoKeys keys) {
        log.info("Connected to " + remote);
        this.remote = remote;
        listener.onRemoteEndpoint(new Endpoint(remote));
        listener.onConnected(keys);
    }

    @Override
    public void onPacket(IceMessage packet) {
        listener.onPacket(packet.getData(), packet.isRtcp());
    }

    @Override
    public void onClosed(AbstractStunSocket socket) {
        close();
    }
}
