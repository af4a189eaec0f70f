package com.norvanix.media.mixer;

/**
 * Told by a mixer that waits for input how long (ms) no input has come.
 */
@FunctionalInterface
public interface IdleTimeoutListener {

    void onIdle(Object mixer, long idleMs);
}
