/*
 * Carries the room name, pin, nickname and SDP offer for room requests. The room methods of
 * AbstractSFUHandler read the name, pin and nickname, plus the message id from EmptyMessage.
 */
package com.norvanix.sfu.handler.data;

/**
 * A request to create, join, leave or destroy a room.
 */
public class RoomConfig extends EmptyMessage {
    private String name;
    /**
     * Given to RoomManager when the room is created; an existing room keeps its own pin.
     */
    private String pin;
    private String nickname;
    private String sdp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The client's SDP offer.
     */
    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    /**
     * Leaves out pin and sdp, so the string shows only name and nickname.
     */
    @Override
    public String toString() {
        return "RoomConfig{name=" + name + ", nickname=" + nickname + "}";
    }
}
