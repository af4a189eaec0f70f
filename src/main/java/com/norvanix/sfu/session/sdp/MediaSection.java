package com.norvanix.sfu.session.sdp;

import com.norvanix.media.description.MediaDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One m-section of a peer's SDP: its m-line and its attributes in order. Attributes it lacks are
 * looked up at the session level of its SDP.
 */
public class MediaSection {
    private final String[] mline;
    private final MediaSection session;
    private final List<String[]> attributes = new ArrayList<>();

    MediaSection(String[] mline, MediaSection session) {
        this.mline = mline;
        this.session = session;
    }

    void add(String attribute) {
        int colon = attribute.indexOf(':');
        attributes.add(colon < 0 ? new String[] {attribute.trim(), ""}
                : new String[] {attribute.substring(0, colon), attribute.substring(colon + 1).trim()});
    }

    /**
     * audio, video or application.
     */
    public String getType() {
        return mline[0];
    }

    /**
     * Port 0: the peer rejected or stopped the media.
     */
    public boolean isRejected() {
        return "0".equals(mline[1]);
    }

    public List<String> getFormats() {
        return Arrays.asList(mline).subList(3, mline.length);
    }

    /**
     * The value of the first attribute of that name ("" for a flag), here or else at the session
     * level; null if there is none.
     */
    public String getAttribute(String name) {
        for (String[] attribute : attributes) {
            if (attribute[0].equals(name)) {
                return attribute[1];
            }
        }
        return session == null ? null : session.getAttribute(name);
    }

    /**
     * The values of this section's own attributes of that name.
     */
    public List<String> getAttributes(String name) {
        List<String> values = new ArrayList<>();
        for (String[] attribute : attributes) {
            if (attribute[0].equals(name)) {
                values.add(attribute[1]);
            }
        }
        return values;
    }

    /**
     * The value of an attribute that starts with the key, e.g. the rtpmap of a payload type or the
     * extmap of an id; null if there is none.
     */
    public String getValue(String name, String key) {
        for (String value : getAttributes(name)) {
            if (value.startsWith(key + " ")) {
                return value.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * The id of the header extension of that uri, 0 if the section has none.
     */
    public int getExtension(String uri) {
        for (String value : getAttributes("extmap")) {
            String[] words = value.split("\\s+");
            if (words.length > 1 && words[1].equals(uri)) {
                return Integer.parseInt(words[0].split("/")[0]);
            }
        }
        return 0;
    }

    public List<Long> getSsrcs() {
        List<Long> ssrcs = new ArrayList<>();
        for (String value : getAttributes("ssrc")) {
            Long ssrc = Long.valueOf(value.split("\\s+")[0]);
            if (!ssrcs.contains(ssrc)) {
                ssrcs.add(ssrc);
            }
        }
        return ssrcs;
    }

    public List<String> getCandidates() {
        return getAttributes("candidate");
    }

    /**
     * The direction the peer declares, sendrecv if none.
     */
    public MediaDirection getDirection() {
        for (MediaSection level = this; level != null; level = level.session) {
            for (String[] attribute : level.attributes) {
                for (MediaDirection direction : MediaDirection.values()) {
                    if (direction.name().equals(attribute[0])) {
                        return direction;
                    }
                }
            }
        }
        return MediaDirection.sendrecv;
    }
}
