/*
 * A track as room events describe it to clients. It is a mutable bean whose string fields stay
 * null and whose mute flag stays false until set.
 */
package com.norvanix.sfu.room.event.data;

/**
 * A track as room events describe it to the clients.
 */
public class TrackInfo {
    private String id;
    /**
     * The track's kind as text, set from the kind's toString.
     */
    private String type;
    private String contentType;
    private String mid;
    private boolean mute;
    /**
     * One of the fields MuteTracksEvent does not set, so it stays null in those events.
     */
    private String quality;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
