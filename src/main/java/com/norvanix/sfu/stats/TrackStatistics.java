package com.norvanix.sfu.stats;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a track as the room statistics report it.
 */
public class TrackStatistics {
    private final MediaTrack track;

    public TrackStatistics(MediaTrack track) {
        this.track = track;
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("id", track.getId());
        stats.put("mid", track.getMid());
        stats.put("kind", track.getKind());
        stats.put("direction", track.getDirection());
        stats.put("mute", track.isMute());
        stats.put("quality", track.getQuality());
        return stats;
    }
}
