package com.norvanix.sfu.session.exception;

/**
 * A negotiation step that the session's state does not allow.
 */
public class PeerConnectionException extends Exception {
    public PeerConnectionException(String message) {
        super(message);
    }
}
