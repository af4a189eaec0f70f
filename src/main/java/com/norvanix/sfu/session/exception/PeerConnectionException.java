package com.norvanix.sfu.session.exception;

/**
 * A negotiation step that the session's state does not allow.
 */
public class PeerConnectionException extends com.norvanix.sfu.session.exceptions.PeerConnectionException {
    public PeerConnectionException(String message) {
        super(message);
    }
}
