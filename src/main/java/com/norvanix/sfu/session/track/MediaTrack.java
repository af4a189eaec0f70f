package com.norvanix.sfu.session.track;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.sdp.MediaSection;
import com.norvanix.sfu.stats.TrackStatistics;
import com.norvanix.sfu.track.TrackHandle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One media line of a session. A published track and every subscriber's copy of it share the id
 * (the msid track id); the mid is the session's own. The direction is the session's view:
 * recvonly for a track the client publishes, sendonly for a copy sent to the client. A published
 * track forwards its RTP packets to its sinks (the links to its copies); a copy has one feed.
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
    private int payloadType;
    private String codec;
    private String fmtp;
    private volatile long ssrc;
    private String msLabel;
    private MediaSection description;
    private final List<TrackHandle> sinks = new CopyOnWriteArrayList<>();
    private volatile TrackHandle feed;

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

    public int getPayloadType() {
        return payloadType;
    }

    /**
     * The rtpmap value of the codec, e.g. VP8/90000.
     */
    public String getCodec() {
        return codec;
    }

    public String getFmtp() {
        return fmtp;
    }

    public void setCodec(int payloadType, String codec, String fmtp) {
        this.payloadType = payloadType;
        this.codec = codec;
        this.fmtp = fmtp;
    }

    /**
     * The SSRC of the track's RTP stream: the peer's for a published track (0 when its SDP names
     * none), this server's for a copy.
     */
    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    /**
     * The msid stream id; null for none.
     */
    public String getMsLabel() {
        return msLabel;
    }

    public void setMsLabel(String msLabel) {
        this.msLabel = msLabel;
    }

    /**
     * The m-section of the peer's SDP that the track came from; null for a copy.
     */
    public MediaSection getDescription() {
        return description;
    }

    public void setDescription(MediaSection description) {
        this.description = description;
    }

    /**
     * Makes a disposed track usable again for another source.
     */
    public void recycle() {
        quality = null;
        mute = false;
    }

    /**
     * Ends the track; it stays in its session's SDP as an inactive media.
     */
    public void dispose() {
        direction = MediaDirection.inactive;
    }

    public List<TrackHandle> getSinks() {
        return sinks;
    }

    public TrackHandle getFeed() {
        return feed;
    }

    public void setFeed(TrackHandle feed) {
        this.feed = feed;
    }

    /**
     * Forwards an RTP packet received on this track, of the given simulcast layer (null without
     * simulcast), to its copies.
     */
    public void forward(byte[] rtp, String layer) {
        statistics.count(rtp.length);
        for (TrackHandle sink : sinks) {
            sink.forward(rtp, layer);
        }
    }

    @Override
    public String toString() {
        return "MediaTrack{id=" + id + ", mid=" + mid + ", kind=" + kind + ", direction=" + direction
                + ", session=" + sessionId + ", mute=" + mute + ", quality=" + quality + "}";
    }
}
