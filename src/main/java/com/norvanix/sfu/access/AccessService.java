/*
 * Defines the operations AccessManager delegates to: authenticating a user, checking one operation
 * against that user's rights, and listing or looking up known users as SFUUser views.
 */
package com.norvanix.sfu.access;

import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.List;

public interface AccessService {
    void authenticate(User u) throws AuthenticationException;

    void authorize(User u, OperationType operation) throws AuthorizationException;

    List<SFUUser> getUsers();

    SFUUser getUser(String id);
}
