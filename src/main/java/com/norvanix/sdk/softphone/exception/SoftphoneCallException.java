package com.norvanix.sdk.softphone.exception;

/**
 * A SIP call could not be made, changed or ended.
 */
public class SoftphoneCallException extends Exception {

    public SoftphoneCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
