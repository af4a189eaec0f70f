/*
 * Thrown when an AbstractWCSClient is built without its config or connection.
 */
package com.norvanix.sdk.client.exception;

public class WCSClientInitializationException extends Exception {

    public WCSClientInitializationException(String message) {
        super(message);
    }
}
