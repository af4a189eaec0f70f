package com.norvanix.sfu.track;

/**
 * Told about the copies of a published track and about its simulcast layers.
 */
public interface TrackCallback {
    void onAdded(TrackHandle handle);

    void onRemoved(TrackHandle handle);

    void onQualityChanged(TrackHandle handle, String quality, boolean distinct);
}
