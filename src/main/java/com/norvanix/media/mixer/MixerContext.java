package com.norvanix.media.mixer;

/**
 * The context a mixer's parts share; an offline mix has none of its own.
 */
public interface MixerContext {
}
