package com.norvanix.media.codec;

import java.util.Objects;

/**
 * A codec as an SDP format names it: type, encoding name, payload type, clock rate and channels.
 * Two formats are the same codec when name, clock rate and channels match, whatever their payload
 * types.
 */
public class CodecFormat implements Cloneable {

    private final CodecType type;
    private final String name;
    private final int sampleRate;
    private final Integer channels;
    private int pt;

    public CodecFormat(CodecType type, String name, int pt, int sampleRate, Integer channels) {
        this.type = type;
        this.name = name;
        this.pt = pt;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public CodecType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getPt() {
        return pt;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public Integer getChannels() {
        return channels;
    }

    /**
     * This codec under another payload type.
     */
    public CodecFormat withPt(int pt) {
        CodecFormat copy = clone();
        copy.pt = pt;
        return copy;
    }

    @Override
    public CodecFormat clone() {
        try {
            return (CodecFormat) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CodecFormat)) {
            return false;
        }
        CodecFormat other = (CodecFormat) o;
        return name.equalsIgnoreCase(other.name) && sampleRate == other.sampleRate && Objects.equals(channels, other.channels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toLowerCase(), sampleRate, channels);
    }

    /**
     * The rtpmap form: name/rate, with /channels for more than one.
     */
    @Override
    public String toString() {
        return name + "/" + sampleRate + (channels != null && channels > 1 ? "/" + channels : "");
    }
}
