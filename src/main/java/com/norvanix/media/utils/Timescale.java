package com.norvanix.media.utils;

/**
 * The units in which a writer hands timestamps to its container: samples of each track's clock.
 */
public enum Timescale {
    SAMPLES
}
