package com.norvanix.sfu.session.sdp;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.media.MediaClient2;
import com.norvanix.sfu.session.sdp.SessionDescription2.Media;
import com.norvanix.sfu.session.sdp.SessionDescription2.SdpPayload;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;

/**
 * Decides the SDP of a session's tracks. A track from the peer keeps the first of its offered
 * codecs that the server knows; a copy of another peer's track keeps its source's codec under this
 * peer's payload type for it (a free one if the peer has none), and its packets are rewritten to
 * it. Data channels get no codec.
 */
public class SdpNegotiator {

    /**
     * @param candidates the local candidates to announce; null for the transport's own
     */
    public static SdpPayload createPayload(List<MediaTrack> tracks, MediaClient2 client, boolean offer,
                                           SessionDescription2.Direction direction, List<String> candidates, CodecFactory codecs) {
        SdpPayload payload = new SdpPayload();
        payload.offer = offer;
        payload.ufrag = client.getLocalUfrag();
        payload.pwd = client.getLocalPassword();
        payload.fingerprint = client.getFingerprint();
        payload.candidates = candidates != null ? candidates : client.getCandidates();
        for (MediaTrack track : tracks) {
            Media media = new Media(track);
            payload.media.add(media);
            MediaSection peer = track.getDescription();
            if (track.getKind() == TrackKind.APPLICATION || peer != null && peer.isRejected()) {
                continue;
            }
            if (track.getCodec() != null) {
                media.pt = peer != null ? track.getPayloadType() : peerPayloadType(tracks, track.getCodec(), track.getPayloadType());
                media.codec = track.getCodec();
                media.fmtp = track.getFmtp();
            } else if (peer != null) {
                for (String pt : peer.getFormats()) {
                    String rtpmap = peer.getValue("rtpmap", pt);
                    String[] name = rtpmap == null ? null : rtpmap.split("/");
                    if (name != null && codecs.configure(name[0], Integer.parseInt(name[1])) != null) {
                        media.pt = Integer.parseInt(pt);
                        media.codec = rtpmap;
                        media.fmtp = peer.getValue("fmtp", pt);
                        break;
                    }
                }
            } else {
                CodecFormat codec = codecs.getCodecs(track.getKind() == TrackKind.AUDIO ? CodecType.AUDIO : CodecType.VIDEO).get(0);
                media.pt = codec.getPt();
                media.codec = codec.getName() + "/" + codec.getSampleRate() + (codec.getChannels() == null ? "" : "/" + codec.getChannels());
            }
        }
        return payload;
    }

    /**
     * The peer's payload type for the codec, else the given one or the next that the peer doesn't use.
     */
    private static int peerPayloadType(List<MediaTrack> tracks, String codec, int pt) {
        boolean used = true;
        while (used) {
            used = false;
            for (MediaTrack track : tracks) {
                MediaSection peer = track.getDescription();
                for (String format : peer == null ? List.<String>of() : peer.getFormats()) {
                    String rtpmap = peer.getValue("rtpmap", format);
                    if (codec.equalsIgnoreCase(rtpmap)) {
                        return Integer.parseInt(format);
                    }
                    used |= format.equals(String.valueOf(pt));
                }
            }
            if (used) {
                pt = pt == 127 ? 96 : pt + 1;
            }
        }
        return pt;
    }

    public static void assignOfferTracks(SdpPayload payload, List<MediaTrack> tracks) {
        assign(payload);
    }

    public static void assignAnswerTracks(SdpPayload payload, List<MediaTrack> tracks) {
        assign(payload);
    }

    /**
     * Gives each track of the SDP its codec.
     */
    private static void assign(SdpPayload payload) {
        for (Media media : payload.media) {
            if (media.pt >= 0) {
                media.track.setCodec(media.pt, media.codec, media.fmtp);
            }
        }
    }

    public static MediaDirection invertDirection(MediaDirection direction) {
        return direction.answer();
    }
}
