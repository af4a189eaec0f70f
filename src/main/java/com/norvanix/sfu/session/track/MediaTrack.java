package com.norvanix.sfu.session.track;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.stats.TrackStatistics;

import java.util.List;

/**
 * One media line of a session. A published track and every subscriber's copy of it share the id
 * (the msid track id); the mid is the session's own. The direction is the session's view:
 * recvonly for a track the client publishes, sendonly for a copy sent to the client.
 */
public class MediaTrack {
    private final String id;
    private final String mid;
    private final TrackKind kind;
    private MediaDirection direction;
    private String sessionId;
    private String contentType;
    private volatile boolean mute;
    private boolean simulcast;
    private List<String> simulcastLayers;
    private volatile String quality;
    private final TrackStatistics statistics = new TrackStatistics(this);

    public MediaTrack(String id, String mid, TrackKind kind, MediaDirection direction) {
        this.id = id;
        this.mid = mid;
        this.kind = kind;
        this.direction = direction;
    }

    public String getId() {
        return id;
    }

    public String getMid() {
        return mid;
    }

    public TrackKind getKind() {
        return kind;
    }

    public MediaDirection getDirection() {
        return direction;
    }

    public void setDirection(MediaDirection direction) {
        this.direction = direction;
    }

    /**
     * The id of the session the track belongs to.
     */
    public String getOwnerPin() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isSimulcast() {
        return simulcast;
    }

    public void setSimulcast(boolean simulcast) {
        this.simulcast = simulcast;
    }

    /**
     * The rids of the simulcast layers, best first.
     */
    public List<String> getSimulcastLayers() {
        return simulcastLayers;
    }

    public void setSimulcastLayers(List<String> simulcastLayers) {
        this.simulcastLayers = simulcastLayers;
    }

    /**
     * Whether a simulcast layer is chosen for this copy.
     */
    public boolean hasQuality() {
        return quality != null;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public TrackStatistics getStatistics() {
        return statistics;
    }

    @Override
    public String toString() {
        return "MediaTrack{id=" + id + ", mid=" + mid + ", kind=" + kind + ", direction=" + direction
                + ", session=" + sessionId + ", mute=" + mute + ", quality=" + quality + "}";
    }
}
