package com.norvanix.sfu.room.exception;

/**
 * A room refused a participant.
 */
public class RestrictedAccessException extends Exception {
    public RestrictedAccessException(String message) {
        super(message);
    }
}
