package com.norvanix.media.output.ffmpeg;

/**
 * A writer could not open its container.
 */
public class FFInitException extends Exception {

    public FFInitException(String message) {
        super(message);
    }

    public FFInitException(Throwable cause) {
        super(cause);
    }
}
