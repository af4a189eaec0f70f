/*
 * Checked exception that keeps the wrapped failure as its cause.
 */
package com.norvanix.push;

public class ApnsException extends Exception {

    public ApnsException(Throwable cause) {
        super(cause);
    }

}
