/*
 * Access exception carrying only a message, for authentication failures.
 */
package com.norvanix.sfu.access.exceptions;

public class AuthenticationException extends AccessException {
    public AuthenticationException(String message) {
        super(message);
    }
}
