/*
 * Names a room and one of the client's tracks, with the simulcast quality and tid for
 * changeQuality or the mute flag for muteTrack. AbstractSFUHandler applies it to its own current
 * room.
 */
package com.norvanix.sfu.handler.data;

/**
 * A request about one of the client's tracks in a room: its simulcast quality or its mute state.
 */
public class TrackInfo extends EmptyMessage {
    private String roomName;
    private String id;
    private String quality;
    /**
     * Passed to Room.changeQuality together with quality.
     */
    private String tid;
    /**
     * A primitive, so a request without it means unmute.
     */
    private boolean mute;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Prints every field except the message id.
     */
    @Override
    public String toString() {
        return "TrackInfo{roomName=" + roomName + ", id=" + id + ", quality=" + quality + ", tid=" + tid + ", mute=" + mute + "}";
    }
}
