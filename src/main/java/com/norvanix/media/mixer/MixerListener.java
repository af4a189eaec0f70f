package com.norvanix.media.mixer;

/**
 * Told of a mixer's events; an offline mix has no listener.
 */
public interface MixerListener {
}
