package com.norvanix.rest.server.exception;

/**
 * A REST method's error answer.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
