/*
 * Wraps the list of participant entries that make up one room's statistics report, stored and
 * returned as given.
 */
package com.norvanix.sfu.stats;

import java.util.List;

public class RoomStats {
    private final List<ParticipantStats> participants;

    public RoomStats(List<ParticipantStats> participants) {
        this.participants = participants;
    }

    public List<ParticipantStats> getParticipants() {
        return participants;
    }
}
