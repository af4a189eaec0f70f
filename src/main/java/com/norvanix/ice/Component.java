package com.norvanix.ice;

import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.socket.AbstractStunSocket;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.protocol.session.dtls.DtlsSession;

import java.net.InetSocketAddress;

import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.KeepAliveStrategy;
import org.jitsi.utils.logging2.LoggerImpl;

/**
 * The one (RTP and RTCP muxed) component of an ICE media stream, whose sockets the project's
 * ICE sockets are. It holds the DTLS session that the nominated socket runs and the listener of
 * what its sockets carry.
 */
public class Component extends org.ice4j.ice.Component {

    /**
     * What the sockets of a component report.
     */
    public interface Listener {

        void onConnected(AbstractStunSocket socket, InetSocketAddress remote, CryptoKeys keys);

        /**
         * A decrypted RTP or RTCP packet.
         */
        void onPacket(IceMessage packet);

        /**
         * DTLS failed or ended: the socket is closed.
         */
        void onClosed(AbstractStunSocket socket);
    }

    static {
        // No candidates mapped through AWS metadata: ice4j would ask the cloud's metadata address.
        System.setProperty("ice4j.harvest.mapping.aws.enabled", "false");
    }

    private final Listener listener;
    private volatile DtlsSession dtlsSession;

    public Component(IceMediaStream stream, DtlsSession dtlsSession, Listener listener) {
        super(RTP, stream, KeepAliveStrategy.SELECTED_ONLY, false, new LoggerImpl(Component.class.getName()));
        this.dtlsSession = dtlsSession;
        this.listener = listener;
    }

    /**
     * A new ICE agent, made after ice4j's settings above.
     */
    public static Agent newAgent() {
        return new Agent();
    }

    public Listener getListener() {
        return listener;
    }

    public DtlsSession getDtlsSession() {
        return dtlsSession;
    }

    public void setDtlsSession(DtlsSession dtlsSession) {
        this.dtlsSession = dtlsSession;
    }
}
