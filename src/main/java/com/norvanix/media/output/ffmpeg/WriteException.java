package com.norvanix.media.output.ffmpeg;

/**
 * A writer failed to open or write its file.
 */
public class WriteException extends RuntimeException {

    public WriteException(Throwable cause) {
        super(cause);
    }
}
