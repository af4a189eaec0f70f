package com.norvanix.sfu.session.exceptions;

/**
 * A failed step of a peer session; the session's own exception is one.
 */
public class PeerConnectionException extends Exception {
    public PeerConnectionException(String message) {
        super(message);
    }
}
