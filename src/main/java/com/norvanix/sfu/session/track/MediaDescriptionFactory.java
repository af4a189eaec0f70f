package com.norvanix.sfu.session.track;

import com.norvanix.common.model.MediaParameters;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.sdp.MediaSection;
import com.norvanix.sfu.session.sdp.RemoteSdpParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the tracks of a session: from the m-sections of the peer's SDP, and copies of other
 * sessions' tracks.
 */
public class MediaDescriptionFactory {
    private static final AtomicInteger mids = new AtomicInteger();

    /**
     * Gives the copy the codec, content type and mute state of its source.
     */
    public static void copy(MediaTrack from, MediaTrack to) {
        to.setCodec(from.getPayloadType(), from.getCodec(), from.getFmtp());
        to.setContentType(from.getContentType());
        to.setMute(from.isMute());
    }

    /**
     * A copy of a track for another session: the same id, kind and direction, and a mid of its own
     * that no peer's mid (a number) can equal.
     */
    public static MediaTrack create(MediaTrack template) {
        MediaTrack track = new MediaTrack(template.getId(), "s" + mids.incrementAndGet(), template.getKind(), template.getDirection());
        copy(template, track);
        track.setMsLabel(template.getMsLabel());
        return track;
    }

    /**
     * One track per m-section of the peer's SDP, with the direction of this side: recvonly for the
     * peer's sending media (an SFU sends on media of its own), sendonly for what the peer receives.
     */
    public static List<MediaTrack> createTracks(RemoteSdpParser parser) {
        List<MediaTrack> tracks = new ArrayList<>();
        for (MediaSection section : parser.getMediaSections()) {
            String mid = section.getAttribute("mid");
            String msid = section.getAttributes("msid").isEmpty() ? null : section.getAttributes("msid").get(0);
            String[] ids = msid == null ? new String[] {null, parser.getSessionId() + "-" + mid} : msid.split("\\s+");
            MediaDirection offered = section.getDirection();
            MediaDirection direction = section.isRejected() ? MediaDirection.inactive
                    : offered == MediaDirection.sendrecv ? MediaDirection.recvonly : offered.answer();
            String simulcast = section.getAttribute("simulcast");
            List<String> layers = simulcast == null ? null
                    : Arrays.asList(simulcast.replaceFirst("^send\\s+", "").replace("~", "").split("[;,]"));
            Long ssrc = section.getSsrcs().isEmpty() ? null : section.getSsrcs().get(0);
            MediaTrack track = createTrack(ids.length > 1 ? ids[1] : ids[0], ids[0], null, ssrc,
                    TrackKind.valueOf(section.getType().toUpperCase()), mid, null, null, null, null, layers, direction, section);
            track.setSessionId(parser.getSessionId());
            tracks.add(track);
        }
        return tracks;
    }

    /**
     * A track of the given m-section values; the media parameters and attributes are not used by
     * the SFU, which forwards media as it comes.
     */
    public static MediaTrack createTrack(String trackId, String streamId, String contentType, Long ssrc, TrackKind kind,
                                         String mid, String quality, MediaParameters sendParameters,
                                         MediaParameters receiveParameters, Map<String, String> attributes,
                                         List<String> simulcastLayers, MediaDirection direction, MediaSection description) {
        MediaTrack track = new MediaTrack(trackId, mid, kind, direction);
        track.setMsLabel("-".equals(streamId) ? null : streamId);
        track.setContentType(contentType);
        track.setSsrc(ssrc == null ? 0 : ssrc);
        track.setQuality(quality);
        track.setSimulcast(simulcastLayers != null && !simulcastLayers.isEmpty());
        track.setSimulcastLayers(simulcastLayers);
        track.setDescription(description);
        return track;
    }
}
