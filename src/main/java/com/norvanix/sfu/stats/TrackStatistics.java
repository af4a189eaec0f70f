package com.norvanix.sfu.stats;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of a track as the room statistics report it, with the RTP packets and bytes it carried
 * (received for a published track, sent for a copy).
 */
public class TrackStatistics {
    private final MediaTrack track;
    private final AtomicLong packets = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();

    public TrackStatistics(MediaTrack track) {
        this.track = track;
    }

    public void count(int length) {
        packets.incrementAndGet();
        bytes.addAndGet(length);
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("id", track.getId());
        stats.put("mid", track.getMid());
        stats.put("kind", track.getKind());
        stats.put("direction", track.getDirection());
        stats.put("mute", track.isMute());
        stats.put("quality", track.getQuality());
        stats.put("packets", packets.get());
        stats.put("bytes", bytes.get());
        return stats;
    }
}
