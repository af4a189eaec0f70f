/*
 * Exercises InMemoryDataProvider's user and permission storage: adding users, rejecting a
 * duplicate, looking users up by id, granting an operation, refusing a grant for an unknown user,
 * and loading users from a YAML file. Every test except the file test builds its own empty
 * provider, so no stored users or permissions carry over between tests. The file test expects the
 * file to hold an entry whose id matches the local user's id.
 */
package com.norvanix.tests.sfu.aaa.data;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.access.exceptions.AccessException;
import com.norvanix.sfu.access.exceptions.UserNotFoundException;
import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class InMemoryDataProviderTest {

    /**
     * Resolved through Config.getFullPath when the class loads; only testLoadUsersFromFile reads
     * this file.
     */
    private static final String configPath = Config.getFullPath("conf/zclient_users.yml");

    /**
     * Also serves as the lookup key for the file test, so its id must match an entry in that file;
     * its nickname and password are never compared with the loaded ones.
     */
    private static final User user = new User("jdoe@users.example", "jdoe", "1234");
    private static final OperationType roomCreateOperation = OperationType.ROOM_CREATE;

    @Rule
    public ExpectedException thrown = ExpectedException.none();

    @Test
    public void testAddUser() throws NoSuchAlgorithmException, AccessException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        dataProvider.addUser(user);
    }

    @Test
    public void testAddDuplicateUser() throws NoSuchAlgorithmException, AccessException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        dataProvider.addUser(user);
        // The first add must succeed; expect is armed only after it, so the test passes only when
        // adding the same user a second time throws.
        thrown.expect(AccessException.class);
        dataProvider.addUser(user);
    }

    @Test
    public void testGetUser() throws NoSuchAlgorithmException, AccessException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        dataProvider.addUser(user);
        Assert.assertNotNull(dataProvider.getUser(user.getId()));
    }

    @Test
    public void testAddPermission() throws NoSuchAlgorithmException, AccessException, UserNotFoundException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        dataProvider.addUser(user);
        dataProvider.addPermission(user.getId(), roomCreateOperation);
    }

    @Test
    public void testAddPermissionForMissingUser() throws NoSuchAlgorithmException, UserNotFoundException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        // No user was added, so the grant has no user to attach to and must fail.
        thrown.expect(UserNotFoundException.class);
        dataProvider.addPermission(user.getId(), roomCreateOperation);
    }

    @Test
    public void testGetPermissions() throws NoSuchAlgorithmException, AccessException, UserNotFoundException {
        InMemoryDataProvider dataProvider = new InMemoryDataProvider();
        dataProvider.addUser(user);
        dataProvider.addPermission(user.getId(), roomCreateOperation);
        List<OperationType> actualPermissions = dataProvider.getPermissions(user.getId());
        Assert.assertNotNull(actualPermissions);
        // Checks membership rather than equality, so extra permissions in the list would still
        // pass.
        Assert.assertTrue(actualPermissions.contains(roomCreateOperation));
    }

    @Test
    public void testLoadUsersFromFile() {
        // Built through the static fromFile factory instead of the constructor, so the users come
        // from the file and none are added by hand.
        InMemoryDataProvider dataProvider = InMemoryDataProvider.fromFile(Paths.get(configPath));
        User actualUser = dataProvider.getUser(user.getId());
        Assert.assertNotNull(actualUser);
        // Only presence is checked here, not the loaded values.
        Assert.assertNotNull(actualUser.getNickName());
        Assert.assertNotNull(actualUser.getPassword());
        Assert.assertNotNull(actualUser.getPermissions());
    }
}
