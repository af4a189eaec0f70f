/*
 * Checked exception with only a message, e.g. thrown when a decoder fails.
 */
package com.norvanix.media.transcoder;

public class TranscoderException extends Exception {

    public TranscoderException(String message) {
        super(message);
    }
}
