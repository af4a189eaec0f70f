package com.norvanix.server.hls;

/**
 * The life of an HLS stream provider: NEW until a request starts it, INITIALIZING until its writer
 * has a playlist, then ACTIVE, and CLOSED for good.
 */
public enum HlsStreamState {
    NEW, INITIALIZING, WAIT_IO, ACTIVE, CLOSED
}
