package com.norvanix.sfu.room.event.data;

/**
 * A user as the clients see it: id, nickname and presence.
 */
public class SFUUser {
    private SFUUserState state;
    private final String id;
    private final String nickname;

    public SFUUser(SFUUserState state, String id, String nickname) {
        this.state = state;
        this.id = id;
        this.nickname = nickname;
    }

    public SFUUser(String id, String nickname) {
        this(null, id, nickname);
    }

    public SFUUserState getState() {
        return state;
    }

    public void setState(SFUUserState state) {
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }
}
