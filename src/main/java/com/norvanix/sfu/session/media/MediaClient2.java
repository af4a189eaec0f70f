package com.norvanix.sfu.session.media;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;

/**
 * The WebRTC transport of a session. The local SDP announces it with a=ice-lite, its ICE
 * credentials, its candidates, its fingerprint and a=setup:passive (or active when the peer is
 * passive); the remote SDP's credentials come in through connect.
 */
public interface MediaClient2 {

    /**
     * Starts answering the peer's checks.
     *
     * @param candidates the peer's a=candidate values; a lite agent learns the peer's address from its checks
     */
    void connect(List<String> candidates, String ufrag, String pwd, List<MediaTrack> tracks);

    /**
     * Closes the transport; a second call does nothing.
     */
    void close();

    String getLocalUfrag();

    String getLocalPassword();

    /**
     * The a=fingerprint value of the local certificate.
     */
    String getFingerprint();

    /**
     * The local host candidates as SDP attributes, candidate:... (without a=).
     */
    List<String> getCandidates();
}
