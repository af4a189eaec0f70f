/*
 * Checked exception for access-data errors; InMemoryDataProvider.addUser throws it when the id is
 * already taken. Each constructor passes its arguments unchanged to Exception.
 */
package com.norvanix.sfu.access.exceptions;

public class AccessException extends Exception {
    public AccessException() {
    }

    public AccessException(String message) {
        super(message);
    }

    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessException(Throwable cause) {
        super(cause);
    }

    public AccessException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
