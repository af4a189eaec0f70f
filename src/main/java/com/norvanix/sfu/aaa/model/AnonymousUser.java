package com.norvanix.sfu.aaa.model;

import java.util.UUID;

/**
 * A user who logged in without an id. It gets a unique id of its own and the anonymous permissions.
 */
public class AnonymousUser extends User {

    public AnonymousUser(String nickName) {
        super(UUID.randomUUID().toString(), nickName, null);
    }

    @Override
    public boolean isAnonymous() {
        return true;
    }
}
