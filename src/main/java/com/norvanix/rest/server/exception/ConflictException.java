package com.norvanix.rest.server.exception;

/**
 * A REST method's error answer.
 */
public class ConflictException extends RuntimeException {

    public ConflictException(String message) {
        super(message);
    }
}
