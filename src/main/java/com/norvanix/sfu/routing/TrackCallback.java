package com.norvanix.sfu.routing;

/**
 * The waiting room's track callback: told when a copy is attached to or detached from a track.
 */
public interface TrackCallback extends com.norvanix.sfu.track.TrackCallback {
    void onAttached(TrackHandle handle);

    void onDetached(TrackHandle handle);

    @Override
    default void onAdded(com.norvanix.sfu.track.TrackHandle handle) {
        onAttached(handle);
    }

    @Override
    default void onRemoved(com.norvanix.sfu.track.TrackHandle handle) {
        onDetached(handle);
    }

    @Override
    default void onQualityChanged(com.norvanix.sfu.track.TrackHandle handle, String quality, boolean distinct) {
    }
}
