/*
 * Carries one participant's entry in a room report. The constructor stores the given nickname,
 * list and map as they are, and the getters hand back those same objects, so later changes by
 * whoever built them show through.
 */
package com.norvanix.sfu.stats;

import java.util.List;
import java.util.Map;

/**
 * A participant's tracks in a room: those it publishes, and those it receives by track id.
 */
public class ParticipantStats {
    private final String nickname;
    private final List<Map<String, Object>> outgoingTracks;
    /**
     * Keyed by track id; each value is a map of that track's reported fields.
     */
    private final Map<String, Map<String, Object>> incomingTracks;

    public ParticipantStats(String nickname, List<Map<String, Object>> outgoingTracks,
                            Map<String, Map<String, Object>> incomingTracks) {
        this.nickname = nickname;
        this.outgoingTracks = outgoingTracks;
        this.incomingTracks = incomingTracks;
    }

    public String getNickname() {
        return nickname;
    }

    public List<Map<String, Object>> getOutgoingTracks() {
        return outgoingTracks;
    }

    public Map<String, Map<String, Object>> getIncomingTracks() {
        return incomingTracks;
    }
}
