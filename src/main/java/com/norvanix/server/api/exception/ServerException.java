package com.norvanix.server.api.exception;

/**
 * The server exception under the name the SFU session declares.
 */
public class ServerException extends com.norvanix.server.common.exceptions.ServerException {
    public ServerException(String message) {
        super(message);
    }
}
