package com.norvanix.sfu.session;

/**
 * The media of a track; APPLICATION is the data channel.
 */
public enum TrackKind {
    AUDIO,
    VIDEO,
    APPLICATION
}
