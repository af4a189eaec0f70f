package com.norvanix.sip.sdp.exception;

/**
 * An SDP that can't be parsed or answered.
 */
public class SdpException extends Exception {

    public SdpException(String message) {
        super(message);
    }

    public SdpException(String message, Throwable cause) {
        super(message, cause);
    }
}
