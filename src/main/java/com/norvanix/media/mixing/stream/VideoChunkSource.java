package com.norvanix.media.mixing.stream;

/**
 * Where a video stream's chunks come from; an offline stream is given them.
 */
public interface VideoChunkSource {
}
