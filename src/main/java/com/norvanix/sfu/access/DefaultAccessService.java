/*
 * Implements access checks over an IAAADataProvider. Authenticate compares the given password with
 * the stored user's, then copies the stored nickname and PMI onto the given user. Authorize checks
 * the anonymous or per-user permission list. User listings are turned into SFUUser views.
 */
package com.norvanix.sfu.access;

import com.norvanix.sfu.aaa.data.IAAADataProvider;
import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.SFUUserState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class DefaultAccessService implements AccessService {

    private final IAAADataProvider dataProvider;

    public DefaultAccessService(IAAADataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void authenticate(User u) throws AuthenticationException {
        if (u.isAnonymous()) {
            return;
        }
        User real = dataProvider.getUser(u.getId());
        if (real == null) {
            throw new AuthenticationException("No such user " + u.getId() + " nickName " + u.getNickName());
        }
        if (!passwordMatches(u.getPassword(), real.getPassword())) {
            throw new AuthenticationException("Wrong password");
        }
        // The caller's User carries the configured nickname and PMI from here on, whatever
        // nickname it arrived with.
        u.setNickName(real.getNickName());
        u.setPmi(real.getPmi());
    }

    private static boolean passwordMatches(String given, String expected) {
        byte[] givenBytes = given.getBytes(StandardCharsets.UTF_8);
        // A stored user without a password can never log in, whatever was given.
        if (expected == null) {
            return false;
        }
        // Compares the UTF-8 bytes of both strings, so arrays of different length never match.
        return MessageDigest.isEqual(givenBytes, expected.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void authorize(User u, OperationType operation) throws AuthorizationException {
        List<OperationType> permissions;
        if (u.isAnonymous()) {
            permissions = dataProvider.getAnonymousPermissions();
        } else {
            permissions = dataProvider.getPermissions(u.getId());
        }
        // A null operation is always refused. ROOT in the list grants every operation: with
        // [ROOT], SEND_MESSAGE passes, while with [ROOM_JOIN] it throws.
        if (operation != null && (permissions.contains(operation) || permissions.contains(OperationType.ROOT))) {
            return;
        }
        throw new AuthorizationException("Failed to authorize operation " + operation + " for user " + u.getId());
    }

    @Override
    public List<SFUUser> getUsers() {
        List<User> users = dataProvider.getUserList();
        List<SFUUser> result = new ArrayList<>(users.size());
        for (User user : users) {
            // The provider has no presence data, so each listed user is reported OFFLINE.
            result.add(new SFUUser(SFUUserState.OFFLINE, user.getId(), user.getNickName()));
        }
        return result;
    }

    @Override
    public SFUUser getUser(String id) {
        User user = dataProvider.getUser(id);
        if (user != null) {
            return new SFUUser(user.getId(), user.getNickName());
        }
        // Unknown ids give null rather than an exception.
        return null;
    }
}
