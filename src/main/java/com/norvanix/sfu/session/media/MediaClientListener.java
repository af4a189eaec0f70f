package com.norvanix.sfu.session.media;

import com.norvanix.crypto.CryptoKeys;
import com.norvanix.sfu.session.Endpoint;

/**
 * What a session's media transport reports.
 */
public interface MediaClientListener {

    /**
     * ICE and DTLS are done; media flows from now on.
     */
    boolean onConnected(CryptoKeys keys);

    void onClosed();

    /**
     * The address of the peer on the nominated pair.
     */
    void onRemoteEndpoint(Endpoint endpoint);

    /**
     * An RTP or RTCP packet from the peer, unprotected.
     */
    default void onPacket(byte[] packet, boolean rtcp) {
    }
}
