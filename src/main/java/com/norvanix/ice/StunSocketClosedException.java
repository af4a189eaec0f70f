/*
 * An IOException with only a message and no cause.
 */
package com.norvanix.ice;

import java.io.IOException;

public class StunSocketClosedException extends IOException {

    public StunSocketClosedException(String message) {
        super(message);
    }
}
