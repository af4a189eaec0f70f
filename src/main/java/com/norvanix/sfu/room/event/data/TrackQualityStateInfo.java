package com.norvanix.sfu.room.event.data;

/**
 * One simulcast layer of a track and whether it is available.
 */
public class TrackQualityStateInfo {
    private final String quality;
    private final boolean available;

    public TrackQualityStateInfo(String quality, boolean available) {
        this.quality = quality;
        this.available = available;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isAvailable() {
        return available;
    }
}
