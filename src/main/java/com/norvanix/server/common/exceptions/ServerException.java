package com.norvanix.server.common.exceptions;

/**
 * A server part that could not be set up.
 */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
