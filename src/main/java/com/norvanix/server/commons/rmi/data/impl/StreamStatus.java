/*
 * Lists the six states of a Stream; a new Stream starts PENDING.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum StreamStatus {
    PENDING,
    PUBLISHING,
    PLAYING,
    UNPUBLISHED,
    STOPPED,
    FAILED
}
