package com.norvanix.media.codec;

import com.norvanix.encoder.data.ChannelData;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.media.transcoder.ffmpeg.FFAudioCodec;

import java.util.List;
import java.util.Objects;

/**
 * A codec as an SDP format names it: type, encoding name, payload type, clock rate and channels.
 * Two formats are the same codec when name, clock rate and channels match, whatever their payload
 * types. An audio format also encodes and decodes: its FFmpeg encoder and decoder open on first
 * use, one each per instance (a clone has its own).
 */
public class CodecFormat implements Cloneable {

    private final CodecType type;
    private final String name;
    private final int sampleRate;
    private Integer channels;
    private int pt;
    private int bitrate;
    private List<FormatParameter> formats;
    private FFAudioCodec encoder;
    private FFAudioCodec decoder;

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

    public void setChannels(Integer channels) {
        this.channels = channels;
    }

    /**
     * The encoder's bit rate, 0 for the codec's default.
     */
    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The format parameters (SDP fmtp) of this codec.
     */
    public void setFormats(List<FormatParameter> formats) {
        this.formats = formats;
    }

    /**
     * Starts the codec afresh: the encoder and decoder used before are closed.
     */
    public void init() {
        close();
    }

    public void close() {
        if (encoder != null) {
            encoder.close();
        }
        if (decoder != null) {
            decoder.close();
        }
        encoder = null;
        decoder = null;
    }

    public FFAudioCodec getEncoder() throws CodecException {
        if (encoder == null) {
            encoder = new FFAudioCodec(this, true);
        }
        return encoder;
    }

    public byte[] getEncoderExtradata() throws CodecException {
        return getEncoder().getExtradata();
    }

    /**
     * Encodes PCM of this codec's rate and channels that follows the PCM encoded before.
     */
    public List<ChannelData> encode(byte[] pcm) throws CodecException {
        return getEncoder().encode(pcm, sampleRate, channels, -1);
    }

    /**
     * Decodes one frame into PCM of this codec's rate and channels.
     */
    public byte[] decode(byte[] data) throws CodecException {
        if (decoder == null) {
            decoder = new FFAudioCodec(this, false);
        }
        return decoder.decode(data);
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
            CodecFormat copy = (CodecFormat) super.clone();
            copy.encoder = null;
            copy.decoder = null;
            return copy;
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
