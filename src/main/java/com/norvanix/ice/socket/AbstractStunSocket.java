package com.norvanix.ice.socket;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.Component;
import com.norvanix.protocol.message.ChannelData;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.protocol.session.dtls.DtlsSession;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.ice4j.StunException;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.UsernameAttribute;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.stack.TransactionID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the ICE sockets. It answers STUN connectivity checks with the short-term
 * credentials of its component's agent (RFC 8445, as a lite agent the peer nominates) and sends
 * nominating checks of its own; on the nominated pair it runs the component's DTLS session, sets
 * the SRTP keys on its codecs and hands the unprotected media to the component's listener.
 */
public abstract class AbstractStunSocket {

    private static final Logger log = LoggerFactory.getLogger(AbstractStunSocket.class);
    /**
     * The PRIORITY of a check: that of a peer-reflexive candidate of component 1 (RFC 8445 7.1.1).
     */
    private static final long PRIORITY = (110L << 24) + (65535 << 8) + 255;
    private static final ExecutorService dtlsExecutor = ExecutorFactory.newExecutor("DTLS");

    protected final Component candidates;
    protected volatile boolean closed;
    /**
     * The nominated peer.
     */
    protected volatile InetSocketAddress remoteAddress;
    private final AtomicBoolean dtlsStarted = new AtomicBoolean();

    protected AbstractStunSocket(Component component) {
        candidates = component;
    }

    public void close() {
        closed = true;
    }

    /**
     * Sends a check that nominates the pair with this peer, as the controlling agent.
     */
    public void sendCheck(InetSocketAddress remote) throws StunException {
        IceMediaStream stream = candidates.getParentStream();
        Agent agent = stream.getParentAgent();
        String username = stream.getRemoteUfrag() + ":" + agent.getLocalUfrag();
        Request request = MessageFactory.createBindingRequest();
        request.setTransactionID(TransactionID.createNewTransactionID().getBytes());
        request.putAttribute(AttributeFactory.createUsernameAttribute(username));
        request.putAttribute(AttributeFactory.createPriorityAttribute(PRIORITY));
        request.putAttribute(AttributeFactory.createIceControllingAttribute(agent.getTieBreaker()));
        request.putAttribute(AttributeFactory.createUseCandidateAttribute());
        MessageIntegrityAttribute integrity = AttributeFactory.createMessageIntegrityAttribute(username);
        integrity.setMedia(stream.getName());
        request.putAttribute(integrity);
        request.putAttribute(AttributeFactory.createFingerprintAttribute());
        send(request, remote);
    }

    /**
     * Answers a check for this agent's user name once the peer's credentials are known (the peer
     * repeats its checks until then), and nominates its sender when it carries USE-CANDIDATE; a
     * success response nominates its sender too.
     */
    protected void handleMessage(Message message, SocketAddress from) throws Exception {
        InetSocketAddress remote = (InetSocketAddress) from;
        if (message.getMessageType() == Message.BINDING_REQUEST) {
            UsernameAttribute attribute = (UsernameAttribute) message.getAttribute(Attribute.USERNAME);
            String username = attribute == null ? "" : new String(attribute.getUsername(), StandardCharsets.UTF_8);
            if (!candidates.getParentStream().getParentAgent().getStunStack().getCredentialsManager().checkLocalUserName(username)) {
                log.warn("Dropped a check from " + from + " for user " + username);
                return;
            }
            if (candidates.getParentStream().getRemoteUfrag() == null) {
                log.debug("Dropped a check from " + from + ": the peer's credentials are not known yet");
                return;
            }
            Response response = MessageFactory.createBindingResponse((Request) message, new TransportAddress(remote, getTransport()));
            response.setTransactionID(message.getTransactionID());
            response.putAttribute(AttributeFactory.createMessageIntegrityAttribute(username));
            response.putAttribute(AttributeFactory.createFingerprintAttribute());
            send(response, remote);
            if (message.containsAttribute(Attribute.USE_CANDIDATE)) {
                nominate(remote);
            }
        } else if (message.getMessageType() == Message.BINDING_SUCCESS_RESPONSE) {
            nominate(remote);
        }
    }

    protected void handleChannelData(SocketAddress from, ChannelData data) {
        log.debug("Dropped {} from {}: no TURN channel is bound", data, from);
    }

    protected void handleIceMessage(SocketAddress from, IceMessage message) {
        candidates.getListener().onPacket(message);
    }

    /**
     * Does nothing: only sockets over a connected transport have a type.
     */
    public void setType(CandidateTcpType type, RemoteCandidate remote) {
    }

    private void nominate(InetSocketAddress remote) {
        remoteAddress = remote;
        if (dtlsStarted.compareAndSet(false, true)) {
            dtlsExecutor.execute(this::runDtls);
        }
    }

    /**
     * Runs the handshake, then reads DTLS records until the socket closes (no data channel is
     * carried yet). A failed handshake or the end of DTLS closes the socket.
     */
    private void runDtls() {
        DtlsSession session = candidates.getDtlsSession();
        try {
            DTLSTransport transport = session.handshake(new DtlsChannel());
            setCipherKeys(session.getKeys());
            notifyDecoderReady();
            candidates.getListener().onConnected(this, remoteAddress, session.getKeys());
            byte[] buffer = new byte[transport.getReceiveLimit()];
            while (!closed) {
                transport.receive(buffer, 0, buffer.length, 1000);
            }
        } catch (IOException e) {
            if (session.getKeys() == null) {
                log.warn("DTLS with " + remoteAddress + " failed", e);
            } else {
                log.info("DTLS with " + remoteAddress + " ended: " + e);
            }
        }
        candidates.getListener().onClosed(this);
    }

    protected abstract LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate);

    public abstract void send(Object message, InetSocketAddress remote);

    public abstract List<SocketAddress> getAvailableOrigins();

    public abstract SocketAddress getLocalAddress();

    public abstract void receive(DatagramPacket packet) throws IOException;

    public abstract void setSoTimeout(int timeout);

    protected abstract void setCipherKeys(CryptoKeys keys);

    public abstract org.ice4j.Transport getTransport();

    protected abstract void notifyDecoderReady();

    public abstract void setRunningSCTPOverDTLS(boolean running);

    /**
     * The socket as the datagram transport of DTLS, towards the nominated peer.
     */
    private class DtlsChannel implements DatagramTransport {

        @Override
        public int getReceiveLimit() {
            return 1500;
        }

        @Override
        public int getSendLimit() {
            return 1200;
        }

        @Override
        public int receive(byte[] buffer, int offset, int length, int waitMillis) throws IOException {
            setSoTimeout(waitMillis);
            DatagramPacket packet = new DatagramPacket(buffer, offset, length);
            try {
                AbstractStunSocket.this.receive(packet);
                return packet.getLength();
            } catch (SocketTimeoutException e) {
                return -1;
            }
        }

        @Override
        public void send(byte[] buffer, int offset, int length) {
            AbstractStunSocket.this.send(new DatagramPacket(buffer, offset, length), remoteAddress);
        }

        @Override
        public void close() {
            AbstractStunSocket.this.close();
        }
    }
}
