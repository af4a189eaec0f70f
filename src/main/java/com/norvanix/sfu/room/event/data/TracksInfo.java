package com.norvanix.sfu.room.event.data;

import java.util.Set;

/**
 * The tracks of one participant; locked tracks are a preview from the waiting room.
 */
public class TracksInfo {
    private final String nickName;
    private final Set<TrackInfo> tracks;
    private final boolean locked;

    public TracksInfo(String nickName, Set<TrackInfo> tracks, boolean locked) {
        this.nickName = nickName;
        this.tracks = tracks;
        this.locked = locked;
    }

    public String getNickName() {
        return nickName;
    }

    public Set<TrackInfo> getTracks() {
        return tracks;
    }

    public boolean isLocked() {
        return locked;
    }
}
