package com.norvanix.media.timing;

/**
 * The media time of a stream at a wall clock time.
 */
public class MediaTimeEvent {
}
