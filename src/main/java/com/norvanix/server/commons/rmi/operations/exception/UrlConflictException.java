package com.norvanix.server.commons.rmi.operations.exception;

/**
 * The id asked for is already taken.
 */
public class UrlConflictException extends Exception {

    public UrlConflictException(String message) {
        super(message);
    }
}
