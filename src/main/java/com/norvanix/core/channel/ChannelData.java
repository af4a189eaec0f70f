/*
 * Holds one RTP packet's header fields, payload and per-type header-extension attributes as plain
 * mutable state with getters and setters; nothing is validated or copied.
 */
package com.norvanix.core.channel;

import com.norvanix.core.channel.attribute.Attribute;
import com.norvanix.rtp.header.extension.AttributeType;

import java.util.EnumMap;
import java.util.Map;

/**
 * One RTP packet of a channel: header fields, the time it belongs to in ms, payload and the
 * attributes of its header extensions.
 */
public class ChannelData {

    private int sequenceNumber;
    private long timestamp;
    private long rtpTimestamp;
    /**
     * A long, so an SSRC read as an unsigned 32-bit value fits without going negative.
     */
    private long ssrc;
    private int payloadType;
    private boolean marker;
    /**
     * setPayload stores the caller's array itself, so later changes to that array show in the
     * packet.
     */
    private byte[] payload;
    private int sampleCount;
    /**
     * An EnumMap keyed by attribute type, so a packet holds at most one attribute per type, kept
     * in enum order.
     */
    private final Map<AttributeType, Attribute> attributes = new EnumMap<>(AttributeType.class);

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * The time in ms.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public void setRtpTimestamp(long rtpTimestamp) {
        this.rtpTimestamp = rtpTimestamp;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public boolean getMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The audio samples the payload carries, 0 when unknown.
     */
    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public boolean hasAttribute(AttributeType type) {
        return attributes.containsKey(type);
    }

    public Attribute getAttribute(AttributeType type) {
        // Returns null when no attribute of that type was set.
        return attributes.get(type);
    }

    public void setAttribute(Attribute attribute) {
        // Keyed by the attribute's own type, so setting a second attribute of the same type
        // replaces the first.
        attributes.put(attribute.getType(), attribute);
    }

    /**
     * Attributes may be set on any packet of this server.
     */
    public boolean isModifiable() {
        return true;
    }
}
