/*
 * Checked exception for problems in user data sources; ConfigRoot.validate throws it when two
 * users share a PMI. Each constructor passes its arguments straight to Exception.
 */
package com.norvanix.sfu.access.data.exceptions;

public class DataProviderException extends Exception {
    public DataProviderException() {
    }

    public DataProviderException(String message) {
        super(message);
    }

    public DataProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataProviderException(Throwable cause) {
        super(cause);
    }

    public DataProviderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
