/*
 * Gives the waiting room its own names for the forwarding table's methods. Each method hands its
 * call straight to the superclass, and getTracks also turns a missing entry into an empty list.
 */
package com.norvanix.sfu.routing;

import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.room.event.data.TrackQualityStateInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The waiting room's names for the forwarding table of {@link com.norvanix.sfu.track.TrackManager}.
 */
public class TrackManager extends com.norvanix.sfu.track.TrackManager {

    public TrackManager(SfuContext context) {
        super(context);
    }

    public void attach(MediaTrack source, MediaTrack sink, TrackCallback callback) {
        // Every routing TrackCallback is also a track callback whose default onAdded and onRemoved
        // call onAttached and onDetached, so link's notifications reach the waiting room.
        link(source, sink, callback);
    }

    public void detach(MediaTrack source, MediaTrack sink) {
        remove(source, sink);
    }

    public List<MediaTrack> removeTracks(String participantId) {
        return takeTracks(participantId);
    }

    public List<MediaTrack> getTracks(String participantId) {
        // For an id with no entry a new empty list is returned instead of null, and adding to that
        // list does not change the table.
        return getTracksByPin().getOrDefault(participantId, new ArrayList<>());
    }

    public List<TrackQualityStateInfo> getQuality(MediaTrack track) {
        return qualityInfo(track);
    }
}
