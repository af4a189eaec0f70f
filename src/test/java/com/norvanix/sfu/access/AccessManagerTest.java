package com.norvanix.sfu.access;

import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.RoomImpl;
import com.norvanix.sfu.room.event.data.SFUUserState;
import com.norvanix.sfu.token.TokenNotFoundException;
import com.norvanix.sfu.token.TokenStore;

import org.junit.Assert;
import org.junit.Test;

/**
 * Login, authorization and the user directory over conf/zclient_users.yml, and invite tokens.
 */
public class AccessManagerTest {
    private final AccessManager manager = AccessManager.getInstance();

    @Test
    public void fileUserLogsInAndIsListed() throws Exception {
        User u = manager.login("jdoe@users.example", "ignored", "1234");
        Assert.assertEquals("jdoe", u.getNickName());
        Assert.assertEquals("123456789", u.getPmi());
        manager.authorize(u, OperationType.ROOM_DESTROY);
        Assert.assertTrue(manager.getUsers().stream().anyMatch(s -> s.getId().equals(u.getId())
                && s.getState() == SFUUserState.OFFLINE));
        Assert.assertEquals("jdoe", manager.getUser("jdoe@users.example").getNickname());
        Assert.assertNull(manager.getUser("nobody"));
    }

    @Test
    public void badCredentialsAreRefused() {
        String[][] bad = {{"jdoe@users.example", "4321"}, {"nobody", "1234"}};
        for (String[] b : bad) {
            try {
                manager.login(b[0], "nick", b[1]);
                Assert.fail("logged in as " + b[0] + " with " + b[1]);
            } catch (AuthenticationException expected) {
            }
        }
    }

    @Test
    public void anonymousUserGetsTheAnonymousSet() throws Exception {
        User u = manager.login("", "guest", null);
        Assert.assertTrue(u.isAnonymous());
        Assert.assertEquals("guest", u.getNickName());
        manager.authorize(u, OperationType.ROOM_JOIN);
        try {
            manager.authorize(u, OperationType.ROOM_CREATE);
            Assert.fail("anonymous user may create a room");
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void tokenResolvesToItsRoomUntilUnregistered() throws Exception {
        Room room = new RoomImpl("room-1", null);
        TokenStore store = TokenStore.getInstance();
        String token = store.register(room);
        Assert.assertEquals("room-1", store.resolve(token));
        store.unregister(room);
        try {
            store.resolve(token);
            Assert.fail("token still resolves");
        } catch (TokenNotFoundException expected) {
        }
    }
}
