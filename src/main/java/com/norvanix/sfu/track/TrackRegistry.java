package com.norvanix.sfu.track;

import com.norvanix.sfu.room.event.data.TrackQualityStateInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;
import java.util.Map;

/**
 * The published tracks of a room, by the id of the session that publishes them, and the copies
 * each one is forwarded to.
 */
public interface TrackRegistry {

    /**
     * Registers the source if it is new, the callback if given, and the sink as a copy of it if
     * given.
     */
    void link(MediaTrack source, MediaTrack sink, TrackCallback callback);

    /**
     * Removes the sink from the source, or the source with all its sinks when sink is null.
     */
    void remove(MediaTrack source, MediaTrack sink);

    /**
     * Removes and returns the sources that the session publishes.
     */
    List<MediaTrack> takeTracks(String sessionId);

    /**
     * A copy of the sources by the id of the session that publishes them.
     */
    Map<String, List<MediaTrack>> getTracksByPin();

    List<TrackQualityStateInfo> qualityInfo(MediaTrack source);

    boolean changeQuality(String trackId, MediaTrack sink, String quality, String tid);

    /**
     * Mutes the source with that id which the track's session publishes or has a copy of, with all
     * its copies, and returns it; null if there is none.
     */
    MediaTrack mute(String trackId, MediaTrack track, boolean mute);

    TrackRegistry getGroup();
}
