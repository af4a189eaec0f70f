package com.norvanix.server.commons.filter;

/**
 * The manager API could not be reached.
 */
public class RemoteFilterException extends Exception {

    public RemoteFilterException(Throwable cause) {
        super(cause);
    }
}
