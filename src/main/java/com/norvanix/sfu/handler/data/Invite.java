/*
 * Adds the internal message id to ContactInvite, so the reply to an invite request can be matched
 * as EmptyMessage does for other requests.
 */
package com.norvanix.sfu.handler.data;

import com.norvanix.sfu.storage.contacts.ContactInvite;

/**
 * A contact invite as the clients send and receive it.
 */
public class Invite extends ContactInvite {
    private String internalMessageId;

    public Invite() {
    }

    /**
     * Passes from, to and id to ContactInvite; the message id stays null.
     */
    public Invite(String from, String to, String id) {
        super(from, to, id);
    }

    public String getInternalMessageId() {
        return internalMessageId;
    }

    public void setInternalMessageId(String internalMessageId) {
        this.internalMessageId = internalMessageId;
    }
}
