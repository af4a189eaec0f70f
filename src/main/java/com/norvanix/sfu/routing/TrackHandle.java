package com.norvanix.sfu.routing;

/**
 * The waiting room's name for a forwarding link; {@link com.norvanix.sfu.track.TrackHandle} is the
 * link.
 */
public interface TrackHandle {
}
