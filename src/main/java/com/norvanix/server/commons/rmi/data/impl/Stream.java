/*
 * Holds a stream's fields as a mutable bean that implements IContext for the app key and session
 * id. Jackson puts unknown JSON properties into the custom map through the any-setter and writes
 * them back out as top-level properties through the any-getter, so they round-trip without
 * declared fields. clone gives a copy with its own custom map, so keys added to either copy do not
 * reach the other.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IContext;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * A stream that a client publishes or plays, keyed by its media session id.
 */
public class Stream implements IContext, Cloneable {

    private String name;
    private String mediaSessionId;
    private String mediaProvider;
    private String appKey;
    private String sessionId;
    /**
     * A new stream reports PENDING until setStatus changes it.
     */
    private StreamStatus status = StreamStatus.PENDING;
    private String info;
    private String description;
    private boolean published;
    private String mediaType;
    private boolean hasAudio;
    private boolean hasVideo;
    private String sdp;
    private int width;
    private int height;
    /**
     * Starts empty rather than null, so setCustom can put into it without a check.
     */
    private Map<String, Object> custom = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public StreamStatus getStatus() {
        return status;
    }

    public void setStatus(StreamStatus status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * "publish" or "play".
     */
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @JsonAnyGetter
    public Map<String, Object> getCustom() {
        // Returns the live map, so changes the caller makes show up in this stream and in its
        // JSON.
        return custom;
    }

    @JsonAnySetter
    public void setCustom(String key, Object value) {
        // Jackson calls this once for each JSON property that has no setter of its own. A repeated
        // key overwrites the earlier value.
        custom.put(key, value);
    }

    /**
     * A copy with its own custom properties.
     */
    @Override
    public Stream clone() {
        try {
            // Object.clone copies each field as it is, so without the next line both streams would
            // share one custom map.
            Stream copy = (Stream) super.clone();
            copy.custom = new HashMap<>(custom);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable. It is wrapped as unchecked so that
            // clone declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prints only some of the fields: sdp, custom, the size and the media flags are left out.
        return "Stream{name=" + name + ", mediaSessionId=" + mediaSessionId + ", mediaProvider=" + mediaProvider
                + ", published=" + published + ", status=" + status + ", info=" + info + "}";
    }
}
