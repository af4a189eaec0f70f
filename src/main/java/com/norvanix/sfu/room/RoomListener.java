/*
 * Callbacks through which a room reports participants joining and leaving, and tracks being added
 * to or removed from a participant.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;

public interface RoomListener {
    void joined(Participant participant);

    void left(Participant participant);

    void addTracks(Participant participant, List<MediaTrack> tracks);

    void removeTracks(Participant participant, List<MediaTrack> tracks);
}
