package com.norvanix.server.remote.rtsp;

/**
 * The steps of an RTSP pull ({@link RemotePlayAgent}): each request's state lasts until its answer.
 */
public enum RemotePlayState {
    CONNECTING, OPTIONS_SENT, DESCRIBE_SENT, SETUP_SENT, PLAY_SENT, PLAYING, CLOSED
}
