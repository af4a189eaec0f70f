/*
 * Splits a peer's SDP text into m-sections. Attribute lines before the first m= line go to a
 * session-level section that each m-section falls back on for attributes it lacks. Later attribute
 * lines go to the latest m-section. getMediaSections is empty until parse has run.
 */
package com.norvanix.sfu.session.sdp;

import com.norvanix.media.codec.CodecFactory;

import java.util.ArrayList;
import java.util.List;

import javax.sdp.SdpException;

/**
 * Reads a peer's SDP into its m-sections, for the session of the given id.
 */
public class RemoteSdpParser {
    private final String sdp;
    private final CodecFactory codecs;
    private final String sessionId;
    private final List<MediaSection> sections = new ArrayList<>();

    public RemoteSdpParser(String sdp, CodecFactory codecs, String sessionId) {
        this.sdp = sdp;
        this.codecs = codecs;
        this.sessionId = sessionId;
    }

    public void parse() throws SdpException {
        if (sdp == null || !sdp.startsWith("v=")) {
            throw new SdpException("Not an SDP: " + sdp);
        }
        // The session level has no m-line and is never added to the list; it serves only as the
        // fallback of each section.
        MediaSection session = new MediaSection(null, null);
        MediaSection current = session;
        // Lines may end in CRLF or LF; any line other than m= and a= (v=, o=, c=, ...) is skipped.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new MediaSection(line.substring(2).trim().split("\\s+"), session);
                sections.add(current);
            } else if (line.startsWith("a=")) {
                current.add(line.substring(2));
            }
        }
        // An SDP with session-level lines only would give no tracks, so it is refused.
        if (sections.isEmpty()) {
            throw new SdpException("No media in SDP");
        }
    }

    public List<MediaSection> getMediaSections() {
        return sections;
    }

    public CodecFactory getCodecs() {
        return codecs;
    }

    public String getSessionId() {
        return sessionId;
    }
}
