package com.norvanix.sfu.storage.contacts;

/**
 * Another user in a user's contact list, with the invite that made it.
 */
public class Contact {
    private final String id;
    private volatile boolean confirmed;
    private volatile boolean favourite;
    private final ContactInvite invite;

    public Contact(String id, boolean confirmed, ContactInvite invite) {
        this.id = id;
        this.confirmed = confirmed;
        this.invite = invite;
    }

    /**
     * @return the contact's user id
     */
    public String getId() {
        return id;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public ContactInvite getInvite() {
        return invite;
    }
}
