package com.norvanix.sfu.handler.data;

/**
 * A request about one participant of a room, by nickname: preview it in the waiting room, or move
 * it there.
 */
public class WaitingRoomSubscribe extends EmptyMessage {
    private String roomName;
    private String nickname;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String toString() {
        return "WaitingRoomSubscribe{roomName=" + roomName + ", nickname=" + nickname + "}";
    }
}
