package com.norvanix.server.commons.rmi.operations.exception;

/**
 * The stream asked for is not published here.
 */
public class StreamNotFoundException extends Exception {

    public StreamNotFoundException(String message) {
        super(message);
    }
}
