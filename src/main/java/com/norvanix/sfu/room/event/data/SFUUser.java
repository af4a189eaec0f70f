/*
 * A user as clients see it. Id and nickname are fixed; presence, contact flags and invite can be
 * changed. Equality and hashing use the id only, so sets and maps treat two objects with the same
 * id as one user whatever their state.
 */
package com.norvanix.sfu.room.event.data;

import com.norvanix.sfu.handler.data.Invite;

import java.util.Objects;

/**
 * A user as the clients see it: id, nickname and presence.
 */
public class SFUUser {
    private SFUUserState state;
    private final String id;
    private final String nickname;
    /**
     * Boxed so that null can mean "not set". The setters take a primitive, so once a value is set
     * it cannot return to null.
     */
    private Boolean confirmed;
    private Boolean favourite;
    private Invite invite;

    public SFUUser(SFUUserState state, String id, String nickname) {
        this.state = state;
        this.id = id;
        this.nickname = nickname;
    }

    /**
     * Leaves the state null, meaning no presence is known.
     */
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

    /**
     * Whether the user is a confirmed contact; null when not a contact.
     */
    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    /**
     * Compares ids only: nickname, state and the contact fields are ignored. Two users whose ids
     * are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SFUUser && Objects.equals(id, ((SFUUser) o).id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
