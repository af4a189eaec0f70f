/*
 * Gives the server one shared entry point for logging users in and checking their rights. It is
 * backed by a DefaultAccessService over users loaded from conf/zclient_users.yml. The file is read
 * when the class initializes its shared instance, so a malformed file surfaces as a failure on
 * first use of the class.
 */
package com.norvanix.sfu.access;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.aaa.model.AnonymousUser;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.room.event.data.SFUUser;

import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessManager {

    private static final Logger logger = LoggerFactory.getLogger(AccessManager.class);
    /**
     * This field must stay declared above instance. Static fields initialize in textual order, and
     * the constructor reads this path.
     */
    private static final String usersFilePath = Config.getFullPath("conf/zclient_users.yml");

    private static final AccessManager instance = new AccessManager();
    private final AccessService delegate;

    public static AccessManager getInstance() {
        return instance;
    }

    public AccessManager() {
        InMemoryDataProvider dataProvider = InMemoryDataProvider.fromFile(Paths.get(usersFilePath));
        delegate = new DefaultAccessService(dataProvider);
    }

    public User login(String login, String nickName, String password) throws AuthenticationException {
        User u;
        // A null or empty login is treated as anonymous and skips the password check; the nickname
        // is still kept.
        if (login != null && !"".equals(login)) {
            u = new User(login, nickName, password);
        } else {
            u = new AnonymousUser(nickName);
        }
        // Authentication fills in the nickname and PMI from the stored record. The user is
        // returned only when it succeeded.
        delegate.authenticate(u);
        return u;
    }

    public void authorize(User u, OperationType operation) throws AuthorizationException {
        delegate.authorize(u, operation);
    }

    public List<SFUUser> getUsers() {
        return delegate.getUsers();
    }

    public SFUUser getUser(String id) {
        return delegate.getUser(id);
    }
}
