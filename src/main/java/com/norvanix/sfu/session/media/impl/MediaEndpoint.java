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
import com.norvanix.sfu.session.sdp.MediaSection;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.media.description.MediaDirection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
 * packets for the peer. The RTP of the session's published tracks goes to their copies, and the
 * peer's key frame requests for a copy go to its publisher.
 */
public class MediaEndpoint implements MediaClient2, Component.Listener {

    private static final AtomicInteger nextPort = new AtomicInteger();
    private static final Map<String, MediaEndpoint> endpoints = new ConcurrentHashMap<>();
    private static final String MID = "urn:ietf:params:rtp-hdrext:sdes:mid";
    private static final String RID = "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id";

    private final Logger log;
    private final MediaClientListener listener;
    private final Agent agent = Component.newAgent();
    private final Component component;
    private final StunUdpSocket socket;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile InetSocketAddress remote;
    private volatile CryptoKeys keys;
    private final String id;
    private volatile List<MediaTrack> tracks = List.of();
    private final Map<Long, MediaTrack> sources = new ConcurrentHashMap<>();
    private final Map<Long, String> layers = new ConcurrentHashMap<>();

    public MediaEndpoint(String id, MediaClient client, MediaClientListener listener, SfuContext context) throws IOException {
        log = context.getLogger(MediaEndpoint.class);
        this.id = id;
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
        endpoints.put(id, this);
    }

    /**
     * The open endpoint of the session of that id, or null.
     */
    public static MediaEndpoint get(String id) {
        return endpoints.get(id);
    }

    /**
     * Takes the peer's DTLS fingerprint and role from its SDP (a=fingerprint, a=setup); this side is
     * the DTLS client only when the peer is passive.
     */
    public void setRemoteFingerprint(String fingerprint, String setup) {
        component.setDtlsSession(new DtlsSession("passive".equals(setup), fingerprint));
    }

    /**
     * Takes the session's tracks; a connected transport is done at once (a renegotiation), else the
     * peer's fingerprint (from its SDP) and then its credentials, which let its checks in.
     */
    @Override
    public void connect(List<String> candidates, String ufrag, String pwd, List<MediaTrack> tracks) {
        this.tracks = tracks;
        if (remote != null) {
            listener.onConnected(keys);
            return;
        }
        for (MediaTrack track : tracks) {
            MediaSection peer = track.getDescription();
            if (peer != null && peer.getAttribute("fingerprint") != null) {
                setRemoteFingerprint(peer.getAttribute("fingerprint"), peer.getAttribute("setup"));
                break;
            }
        }
        IceMediaStream stream = component.getParentStream();
        stream.setRemotePassword(pwd);
        stream.setRemoteUfrag(ufrag);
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
            endpoints.remove(id, this);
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
        this.keys = keys;
        this.remote = remote;
        listener.onRemoteEndpoint(new Endpoint(remote));
        listener.onConnected(keys);
    }

    @Override
    public void onPacket(IceMessage packet) {
        byte[] data = packet.getData();
        listener.onPacket(data, packet.isRtcp());
        if (packet.isRtcp()) {
            ByteBuffer in = ByteBuffer.wrap(data);
            for (int i = 0; i + 12 <= data.length; i += 4 + 4 * (in.getShort(i + 2) & 0xFFFF)) {
                if ((data[i + 1] & 0xFF) == 206 && (data[i] & 0x1F) == 1) {
                    long ssrc = in.getInt(i + 8) & 0xFFFFFFFFL;
                    for (MediaTrack track : tracks) {
                        if (track.getSsrc() == ssrc && track.getFeed() != null) {
                            track.getFeed().requestKeyFrame();
                        }
                    }
                }
            }
        } else if (data.length >= 12) {
            long ssrc = ByteBuffer.wrap(data).getInt(8) & 0xFFFFFFFFL;
            MediaTrack source = sources.computeIfAbsent(ssrc, s -> published(data, s));
            if (source != null) {
                source.forward(data, layers.get(ssrc));
            }
        }
    }

    /**
     * The published track of a new SSRC: the one whose SDP names it, else the one of the packet's
     * mid header extension (whose rid one gives the simulcast layer); null if none.
     */
    private MediaTrack published(byte[] rtp, long ssrc) {
        for (MediaTrack track : tracks) {
            MediaSection peer = track.getDescription();
            if (peer == null || track.getDirection() != MediaDirection.recvonly) {
                continue;
            }
            if (track.getSsrc() == ssrc) {
                return track;
            }
            if (track.getMid().equals(extension(rtp, peer.getExtension(MID)))) {
                String rid = extension(rtp, peer.getExtension(RID));
                if (rid != null) {
                    layers.put(ssrc, rid);
                }
                return track;
            }
        }
        return null;
    }

    /**
     * The value of the packet's one-byte header extension of that id, null if it has none.
     */
    private static String extension(byte[] rtp, int id) {
        int start = 12 + 4 * (rtp[0] & 0x0F);
        if (id == 0 || (rtp[0] & 0x10) == 0 || rtp[start] != (byte) 0xBE || rtp[start + 1] != (byte) 0xDE) {
            return null;
        }
        int end = start + 4 + 4 * (((rtp[start + 2] & 0xFF) << 8) | (rtp[start + 3] & 0xFF));
        for (int i = start + 4; i < end && (rtp[i] & 0xFF) >> 4 != 15; ) {
            int length = (rtp[i] & 0x0F) + 1;
            if (rtp[i] == 0) {
                i++;
            } else if ((rtp[i] & 0xFF) >> 4 == id) {
                return new String(rtp, i + 1, length, StandardCharsets.US_ASCII);
            } else {
                i += 1 + length;
            }
        }
        return null;
    }

    @Override
    public void onClosed(AbstractStunSocket socket) {
        close();
    }
}
