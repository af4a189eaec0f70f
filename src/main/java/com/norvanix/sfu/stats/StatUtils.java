/*
 * Turns a track into its statistics map by delegating to the snapshot of the track's own
 * TrackStatistics.
 */
package com.norvanix.sfu.stats;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.Map;

public class StatUtils {

    public static Map<String, Object> trackForStats(MediaTrack track) {
        return track.getStatistics().snapshot();
    }
}
