package com.norvanix.media.description;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.rtp.header.extension.AttributeType;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * One m-line of an SDP: transport, direction, formats by payload type, RTCP feedback, header
 * extensions and sources. Its codecs are the formats the codec factory knows (the server codecs);
 * the outside codecs are the formats it doesn't.
 */
public abstract class SdpMedia {

    protected final CodecFactory codecFactory;
    protected final Map<Integer, CodecFormat> formats = new LinkedHashMap<>();
    protected final Map<Integer, String> formatParameters = new HashMap<>();
    protected final Set<String> rtcpFeedback = new HashSet<>();
    protected final Map<Integer, String> extensions = new HashMap<>();
    protected final Map<Integer, AttributeType> negotiatedExtensions = new HashMap<>();
    protected final List<String> candidates = new ArrayList<>();
    protected String mediaType;
    protected String protocol;
    protected String connectionAddress;
    protected String crypto;
    protected String mid;
    protected int dataPort;
    protected boolean rtcpMux;
    protected MediaDirection direction;
    protected SdpSource source = new SdpSource(0);
    protected final boolean fake;
    protected final int uniqueId;

    protected SdpMedia(CodecFactory codecFactory, boolean fake, Integer uniqueId) {
        this.codecFactory = codecFactory;
        this.fake = fake;
        this.uniqueId = uniqueId == null ? -1 : uniqueId;
    }

    /**
     * Reads the media before its values are used. The address stands for the connection address
     * when the SDP has none; rtcp-mux is used only where allowed and offered.
     */
    public abstract void prepare(String address, boolean rtcpMux) throws SdpException;

    public String getMediaType() {
        return mediaType;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getConnectionAddress() {
        return connectionAddress;
    }

    public int getDataPort() {
        return dataPort;
    }

    public int getControlPort() {
        return rtcpMux ? dataPort : dataPort + 1;
    }

    public boolean isRtcpMux() {
        return rtcpMux;
    }

    /**
     * The declared direction, or null when the media declares none.
     */
    public MediaDirection getDirection() {
        return direction;
    }

    public boolean hasRtcpFeedback(String type) {
        return rtcpFeedback.contains(type);
    }

    public CodecFormat getFormat(int pt) {
        return formats.get(pt);
    }

    /**
     * Removes every format of this codec, whatever its payload type.
     */
    public void removeFormat(CodecFormat codec) {
        formats.values().removeIf(format -> format.equals(codec));
    }

    public Collection<CodecFormat> getFormats() {
        return formats.values();
    }

    public List<CodecFormat> getServerCodecs() {
        return codecFactory.getCodecs("audio".equals(mediaType) ? CodecType.AUDIO : CodecType.VIDEO);
    }

    /**
     * The formats the server has codecs for, with this media's payload types.
     */
    public List<CodecFormat> getCodecs() {
        return selectFormats(true);
    }

    public List<CodecFormat> getOutsideCodecs() {
        return selectFormats(false);
    }

    private List<CodecFormat> selectFormats(boolean known) {
        List<CodecFormat> serverCodecs = getServerCodecs();
        List<CodecFormat> result = new ArrayList<>();
        for (CodecFormat format : formats.values()) {
            if (serverCodecs.contains(format) == known) {
                result.add(format);
            }
        }
        return result;
    }

    /**
     * Keeps the formats that the filter takes, given each with its fmtp value (null when none).
     */
    public void retainFormats(BiPredicate<CodecFormat, String> filter) {
        formats.values().removeIf(format -> !filter.test(format, formatParameters.get(format.getPt())));
    }

    public boolean hasRtpExtension(String uri) {
        return extensions.containsValue(uri);
    }

    /**
     * Takes up the offered header extension of this uri as the given type.
     */
    public void negotiateExtension(String uri, AttributeType type) {
        for (Map.Entry<Integer, String> extension : extensions.entrySet()) {
            if (extension.getValue().equals(uri)) {
                negotiatedExtensions.put(extension.getKey(), type);
            }
        }
    }

    /**
     * The negotiated header extensions by id.
     */
    public Map<Integer, AttributeType> getNegotiatedExtensions() {
        return negotiatedExtensions;
    }

    /**
     * Appends the m-section answering this media: its codecs under its payload types (all its
     * formats when rejected with port 0), PLI feedback for video when NACK is offered, the direction,
     * rtcp-mux and mid as offered, and the negotiated header extensions.
     */
    public void appendAnswer(StringBuilder sdp, int port, MediaDirection answer) {
        Collection<CodecFormat> answered = port == 0 ? formats.values() : getCodecs();
        sdp.append("m=").append(mediaType).append(' ').append(port).append(' ').append(protocol);
        for (CodecFormat codec : answered) {
            sdp.append(' ').append(codec.getPt());
        }
        sdp.append("\r\n");
        for (CodecFormat codec : answered) {
            sdp.append("a=rtpmap:").append(codec.getPt()).append(' ').append(codec).append("\r\n");
            if (formatParameters.containsKey(codec.getPt())) {
                sdp.append("a=fmtp:").append(codec.getPt()).append(' ').append(formatParameters.get(codec.getPt())).append("\r\n");
            }
            if (port != 0 && rtcpFeedback.contains("nack") && "video".equals(mediaType)) {
                sdp.append("a=rtcp-fb:").append(codec.getPt()).append(" nack pli\r\n");
            }
        }
        sdp.append("a=").append(answer).append("\r\n");
        if (rtcpMux) {
            sdp.append("a=rtcp-mux\r\n");
        }
        if (mid != null) {
            sdp.append("a=mid:").append(mid).append("\r\n");
        }
        for (Integer id : negotiatedExtensions.keySet()) {
            sdp.append("a=extmap:").append(id).append(' ').append(extensions.get(id)).append("\r\n");
        }
    }

    public String getMid() {
        return mid;
    }

    public String getCrypto() {
        return crypto;
    }

    public List<String> getCandidates() {
        return candidates;
    }

    public SdpSource getSource() {
        return source;
    }

    public boolean isFake() {
        return fake;
    }

    public int getUniqueId() {
        return uniqueId;
    }
}
