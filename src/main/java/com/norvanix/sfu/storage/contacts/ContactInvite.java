/*
 * Carries an invite's sender, recipient and id as plain mutable properties, with a no-argument
 * constructor and setters for filling it in field by field.
 */
package com.norvanix.sfu.storage.contacts;

/**
 * A contact invite from one user to another.
 */
public class ContactInvite {
    private String from;
    private String to;
    private String id;

    public ContactInvite() {
    }

    public ContactInvite(String from, String to, String id) {
        this.from = from;
        this.to = to;
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints all three fields; a null field prints as the text null.
        return "Invite{from=" + from + ", to=" + to + ", id=" + id + "}";
    }
}
