/*
 * Writes the local SDP text from an SdpPayload that SdpNegotiator fills: a header declaring
 * ICE-lite and a BUNDLE group, then one m-section per track in payload order. A track with a codec
 * gets port 9, this side's direction, the ICE credentials, the fingerprint, a DTLS role, rtcp-mux,
 * its codec lines and the shared candidates. A track without a codec, data channels among them, is
 * written with port 0, so the peer sees it refused.
 */
package com.norvanix.sfu.session.sdp;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The local SDP of a session: an ICE-lite agent on one BUNDLE transport, one m-section per track.
 * Data channels are refused (port 0): room messages go over the client's WebSocket.
 */
public class SessionDescription2 {
    /**
     * Header extension URIs for mid and rid, written back under the peer's own ids for simulcast
     * tracks.
     */
    private static final String MID = "urn:ietf:params:rtp-hdrext:sdes:mid";
    private static final String RID = "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id";
    /**
     * Shared by all instances, so each build call gets a higher o= version than any call before it
     * in the process.
     */
    private static final AtomicLong versions = new AtomicLong();

    /**
     * Which side starts the transport: IN, the peer connects to this ICE-lite side, which is the
     * DTLS server unless the peer is passive.
     */
    public enum Direction {
        IN
    }

    /**
     * What the SDP says: the transport and, per track, its mid and codec (payload type -1 for none).
     */
    public static class SdpPayload {
        /**
         * When true, a=setup:actpass is written instead of choosing a DTLS role from the peer's
         * SDP.
         */
        public boolean offer;
        String ufrag;
        String pwd;
        String fingerprint;
        /**
         * Written into every m-section with a codec.
         */
        List<String> candidates;
        final List<Media> media = new ArrayList<>();
    }

    static class Media {
        final MediaTrack track;
        /**
         * -1 means no codec, so the m-section is written refused.
         */
        int pt = -1;
        String codec;
        String fmtp;

        Media(MediaTrack track) {
            this.track = track;
        }
    }

    public String build(SdpPayload payload) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(hashCode()).append(' ').append(versions.incrementAndGet())
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-lite\r\na=group:BUNDLE");
        // Only mids of tracks with a codec join the BUNDLE group, so refused sections stay out of
        // it.
        for (Media media : payload.media) {
            if (media.pt >= 0) {
                sdp.append(' ').append(media.track.getMid());
            }
        }
        sdp.append("\r\na=msid-semantic: WMS *\r\n");
        for (Media media : payload.media) {
            MediaTrack track = media.track;
            MediaSection peer = track.getDescription();
            if (media.pt < 0) {
                // A refused section repeats the peer's formats so its m-line matches the peer's;
                // with no peer section, or no formats, it writes format 0.
                String format = peer == null || peer.getFormats().isEmpty() ? "0" : String.join(" ", peer.getFormats());
                sdp.append("m=").append(peer == null ? track.getKind().name().toLowerCase() : peer.getType())
                        .append(" 0 ").append(track.getKind() == TrackKind.APPLICATION ? "UDP/DTLS/SCTP " : "UDP/TLS/RTP/SAVPF ")
                        .append(format).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(track.getMid()).append("\r\n");
                continue;
            }
            // sendrecv is answered recvonly, as this side sends each forwarded track on an
            // m-section of its own; recvonly, sendonly and inactive are written as they are.
            MediaDirection direction = track.getDirection() == MediaDirection.sendrecv ? MediaDirection.recvonly : track.getDirection();
            // The setup value is actpass in an offer; in an answer it is active only when the peer
            // said passive, else passive, the same rule setRemoteFingerprint in MediaEndpoint uses
            // to pick the DTLS client.
            sdp.append("m=").append(track.getKind().name().toLowerCase()).append(" 9 UDP/TLS/RTP/SAVPF ").append(media.pt)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(track.getMid())
                    .append("\r\na=").append(direction)
                    .append("\r\na=ice-ufrag:").append(payload.ufrag).append("\r\na=ice-pwd:").append(payload.pwd)
                    .append("\r\na=fingerprint:").append(payload.fingerprint)
                    .append("\r\na=setup:").append(payload.offer ? "actpass" : "passive".equals(setup(peer)) ? "active" : "passive")
                    .append("\r\na=rtcp-mux\r\na=rtpmap:").append(media.pt).append(' ').append(media.codec).append("\r\n");
            if (media.fmtp != null) {
                sdp.append("a=fmtp:").append(media.pt).append(' ').append(media.fmtp).append("\r\n");
            }
            // Video gets PLI feedback so the peer can request key frames; audio gets none.
            if (track.getKind() == TrackKind.VIDEO) {
                sdp.append("a=rtcp-fb:").append(media.pt).append(" nack pli\r\n");
            }
            // Simulcast is only answered on tracks from the peer: the extmap ids are the peer's,
            // and every listed layer is accepted as recv.
            if (peer != null && track.isSimulcast()) {
                for (String uri : new String[] {MID, RID}) {
                    sdp.append("a=extmap:").append(peer.getExtension(uri)).append(' ').append(uri).append("\r\n");
                }
                for (String rid : track.getSimulcastLayers()) {
                    sdp.append("a=rid:").append(rid).append(" recv\r\n");
                }
                sdp.append("a=simulcast:recv ").append(String.join(";", track.getSimulcastLayers())).append("\r\n");
            }
            // Only tracks this side sends to the peer carry msid and ssrc, so the receiver can tie
            // the stream to its track and to its sender's cname.
            if (peer == null && direction == MediaDirection.sendonly) {
                sdp.append("a=msid:").append(track.getMsLabel() == null ? "-" : track.getMsLabel()).append(' ').append(track.getId())
                        .append("\r\na=ssrc:").append(track.getSsrc()).append(" cname:").append(track.getOwnerPin()).append("\r\n");
            }
            // Every section repeats the same candidates, as all of them share one bundled
            // transport; end-of-candidates marks the list complete.
            for (String candidate : payload.candidates) {
                sdp.append("a=").append(candidate).append("\r\n");
            }
            sdp.append("a=end-of-candidates\r\n");
        }
        return sdp.toString();
    }

    /**
     * Looks the setup attribute up at media and then session level; null without a peer section.
     */
    private static String setup(MediaSection peer) {
        return peer == null ? null : peer.getAttribute("setup");
    }
}
