/*
 * Checks authentication and authorization against a DefaultAccessService backed by an
 * InMemoryDataProvider, which a static initializer fills once with one user holding only the
 * ROOM_CREATE permission. All four tests share that service and that user, so together they cover
 * an accepted and a rejected password and a granted and a denied operation.
 */
package com.norvanix.tests.sfu.aaa;

import com.norvanix.sfu.access.DefaultAccessService;
import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
import com.norvanix.sfu.access.exceptions.AccessException;
import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.access.exceptions.UserNotFoundException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class AuthProviderTest {
    private static final User user = new User("test", "nick", "passwd", "123456789");
    private static final OperationType roomCreateOperation = OperationType.ROOM_CREATE;
    private static DefaultAccessService authService;

    @Rule
    public ExpectedException thrown = ExpectedException.none();

    static {
        try {
            InMemoryDataProvider dataProvider = new InMemoryDataProvider();
            dataProvider.addUser(user);
            // The user must be added before its permission, since addPermission raises
            // UserNotFoundException for an id the provider does not hold.
            dataProvider.addPermission(user.getId(), roomCreateOperation);
            authService = new DefaultAccessService(dataProvider);
        } catch (AccessException | UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testAuthenticateValidUser() throws AuthenticationException {
        authService.authenticate(user);
    }

    @Test
    public void testAuthenticateWrongPassword() throws AuthenticationException {
        // The wrong password is set on the object returned by clone() rather than on the shared
        // user, which the other tests still use; a random UUID string serves as a password that
        // will not match.
        final User userClone = user.clone();
        userClone.setPassword(UUID.randomUUID().toString());
        // expect is armed only here, so the test passes only if the AuthenticationException comes
        // from the call below.
        thrown.expect(AuthenticationException.class);
        authService.authenticate(userClone);
    }

    @Test
    public void testAuthorizeCreateRoom() throws AuthorizationException {
        authService.authorize(user, roomCreateOperation);
    }

    @Test
    public void testAuthorizeJoinDenied() throws AuthorizationException {
        // The static setup granted only ROOM_CREATE, so ROOM_JOIN is expected to be refused.
        thrown.expect(AuthorizationException.class);
        authService.authorize(user, OperationType.ROOM_JOIN);
    }

}
