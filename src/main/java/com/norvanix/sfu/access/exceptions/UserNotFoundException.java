/*
 * Checked exception with a message; unlike the two access exceptions, it extends Exception
 * directly.
 */
package com.norvanix.sfu.access.exceptions;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
