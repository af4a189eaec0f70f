package com.norvanix.rest.server.exception;

/**
 * A REST method's error answer.
 */
public class InternalErrorException extends RuntimeException {

    public InternalErrorException(String message) {
        super(message);
    }
}
