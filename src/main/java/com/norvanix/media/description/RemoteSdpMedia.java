/*
 * Fills the fields of SdpMedia from one m-line of the peer's SDP, so prepare must run before any
 * getter or appendAnswer. Formats start as placeholders from the m-line's payload list, and rtpmap
 * lines then replace them in place, which keeps the m-line's order. Any parse failure, including a
 * bad number or a missing word, comes out as one SdpException that names the media type and the
 * session.
 */
package com.norvanix.media.description;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

/**
 * A media of the peer's SDP. Connection and direction fall back to the session level of its SDP;
 * a=crypto keys are taken only when SDES is in use.
 */
public class RemoteSdpMedia extends SdpMedia {

    private final MediaSession session;
    private final MediaDescription description;
    private final SessionDescription sessionDescription;
    private final boolean sdes;

    public RemoteSdpMedia(MediaSession session, MediaDescription description, SessionDescription sessionDescription,
                          Integer uniqueId, boolean fake, boolean sdes, CodecFactory codecFactory) {
        super(codecFactory, fake, uniqueId);
        this.session = session;
        this.description = description;
        this.sessionDescription = sessionDescription;
        this.sdes = sdes;
    }

    @Override
    public void prepare(String address, boolean rtcpMuxAllowed) throws SdpException {
        try {
            Media media = description.getMedia();
            mediaType = media.getMediaType();
            protocol = media.getProtocol();
            dataPort = media.getMediaPort();
            // Any media type other than audio, such as application, is handled as video.
            CodecType type = "audio".equals(mediaType) ? CodecType.AUDIO : CodecType.VIDEO;
            for (Object format : media.getMediaFormats(true)) {
                int pt = Integer.parseInt(format.toString().trim());
                // A dynamic payload type keeps the "unknown" placeholder with rate 0 until its
                // rtpmap names it, even when the server uses that number for another codec.
                CodecFormat known = codecFactory.getCodec(pt);
                // Static payload types (below 96) need no rtpmap.
                formats.put(pt, known != null && pt < 96 ? known : new CodecFormat(type, "unknown", pt, 0, null));
            }
            connectionAddress = address(description.getConnection(), sessionDescription == null ? null : sessionDescription.getConnection(), address);
            boolean rtcpMuxOffered = false;
            for (Object object : description.getAttributes(true)) {
                Attribute attribute = (Attribute) object;
                String name = attribute.getName();
                // A flag attribute such as rtcp-mux or sendonly has no value and yields a single
                // empty word.
                String value = attribute.hasValue() ? attribute.getValue().trim() : "";
                // Splits into at most two words, the leading payload type or id and the rest: "111
                // opus/48000/2" gives "111" and "opus/48000/2".
                String[] words = value.split("\\s+", 2);
                switch (name) {
                    case "rtpmap":
                        int pt = Integer.parseInt(words[0]);
                        // An rtpmap for a payload type missing from the m-line is ignored, so it
                        // adds no format.
                        if (formats.containsKey(pt)) {
                            formats.put(pt, rtpmap(type, pt, words[1]));
                        }
                        break;
                    case "fmtp":
                        // An fmtp is stored for any payload type, listed or not; a bare number
                        // stores an empty value.
                        formatParameters.put(Integer.parseInt(words[0]), words.length > 1 ? words[1] : "");
                        break;
                    case "rtcp-fb":
                        // Only the feedback type is stored: "96 nack pli" stores "nack", and "*
                        // nack" does the same.
                        rtcpFeedback.add(words[1].split("\\s+")[0]);
                        break;
                    case "extmap":
                        // The id loses any /direction suffix and the uri loses any trailing
                        // attributes, so "2/sendonly U extra" stores U under id 2.
                        extensions.put(Integer.parseInt(words[0].split("/")[0]), words[1].split("\\s+")[0]);
                        break;
                    case "ssrc":
                        // The first a=ssrc line wins, unless its ssrc is 0, which leaves the
                        // default source in place for a later line to replace.
                        if (source.getSsrc() == 0) {
                            source = new SdpSource(Long.parseLong(words[0]));
                        }
                        break;
                    case "crypto":
                        // Only the first a=crypto line is kept, as its whole value.
                        if (sdes && crypto == null) {
                            crypto = value;
                        }
                        break;
                    case "candidate":
                        candidates.add(value);
                        break;
                    case "mid":
                        mid = value;
                        break;
                    case "rtcp-mux":
                        rtcpMuxOffered = true;
                        break;
                    default:
                        // Any other attribute that names a direction sets it, and a later one
                        // overrides an earlier one.
                        direction(name);
                }
            }
            // The session-level direction is read only when the media declares none; a missing
            // attribute list counts as empty.
            if (direction == null && sessionDescription != null) {
                Vector<?> attributes = sessionDescription.getAttributes(false);
                for (Object attribute : attributes == null ? new Vector<>() : attributes) {
                    direction(((Attribute) attribute).getName());
                }
            }
            // Without both permission and an offer, getControlPort reports dataPort + 1.
            rtcpMux = rtcpMuxAllowed && rtcpMuxOffered;
        } catch (SdpParseException | RuntimeException e) {
            throw new SdpException("Can not parse " + mediaType + " media of session " + session.getId(), e);
        }
    }

    /**
     * Compares case-sensitively with the enum names; an unmatched name leaves the direction
     * unchanged.
     */
    private void direction(String attribute) {
        for (MediaDirection value : MediaDirection.values()) {
            if (value.name().equals(attribute)) {
                direction = value;
            }
        }
    }

    private static String address(Connection media, Connection session, String address) throws SdpParseException {
        if (media != null) {
            return media.getAddress();
        }
        return session != null ? session.getAddress() : address;
    }

    /**
     * A format from its rtpmap value, name/rate[/channels]; audio has one channel unless it says
     * more.
     */
    private static CodecFormat rtpmap(CodecType type, int pt, String value) {
        String[] parts = value.split("/");
        // "opus/48000/2" gives 2 channels, "PCMU/8000" gives 1 and "H264/90000" gives null; a
        // missing rate part throws, and prepare wraps the error.
        Integer channels = parts.length > 2 ? Integer.valueOf(parts[2]) : type == CodecType.AUDIO ? 1 : null;
        return new CodecFormat(type, parts[0], pt, Integer.parseInt(parts[1]), channels);
    }
}
