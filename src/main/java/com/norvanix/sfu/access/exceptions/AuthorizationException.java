/*
 * Access exception carrying only a message, for authorization failures.
 */
package com.norvanix.sfu.access.exceptions;

public class AuthorizationException extends AccessException {
    public AuthorizationException(String message) {
        super(message);
    }
}
