/*
 * The simulcast layers of one publisher's tracks. Each layer is one entry, keyed by the mid of the
 * track copy it belongs to.
 */
package com.norvanix.sfu.room.event.data;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulcast layers of the tracks of one publisher, as its subscribers' copies (by mid) see them.
 */
public class TracksQualityInfo {
    private String nickName;
    private final List<TrackQualityInfo> tracks = new ArrayList<>();

    /**
     * Leaves nickName null and the list empty; setNickName and addTrackQualityInfo fill them in
     * later.
     */
    public TracksQualityInfo() {
    }

    public TracksQualityInfo(String nickName, TrackQualityInfo track) {
        this.nickName = nickName;
        tracks.add(track);
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Adds one entry per layer, all with the track's mid. For example, a track with mid "2" and
     * three layers adds three entries with mid "2"; an empty layer list adds none.
     */
    public void addTrackQualityInfo(MediaTrack track, List<TrackQualityStateInfo> layers) {
        for (TrackQualityStateInfo layer : layers) {
            tracks.add(new TrackQualityInfo(track.getMid(), layer));
        }
    }

    public List<TrackQualityInfo> getTracks() {
        return tracks;
    }
}
