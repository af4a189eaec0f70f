/*
 * Checked exception with a message, declared by the codec encoder and decoder methods.
 */
package com.norvanix.media.codec;

public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}
