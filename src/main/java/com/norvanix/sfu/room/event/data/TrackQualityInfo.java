package com.norvanix.sfu.room.event.data;

/**
 * The state of one simulcast layer of the track with that mid.
 */
public class TrackQualityInfo {
    private final String mid;
    private final TrackQualityStateInfo quality;

    public TrackQualityInfo(String mid, TrackQualityStateInfo quality) {
        this.mid = mid;
        this.quality = quality;
    }

    public String getMid() {
        return mid;
    }

    public TrackQualityStateInfo getQuality() {
        return quality;
    }
}
