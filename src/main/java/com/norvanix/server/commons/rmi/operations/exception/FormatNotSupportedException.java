package com.norvanix.server.commons.rmi.operations.exception;

/**
 * The stream can't be served in the format asked for.
 */
public class FormatNotSupportedException extends Exception {

    public FormatNotSupportedException(String message) {
        super(message);
    }
}
