/*
 * Keeps users and their permission lists in two concurrent maps keyed by user id, and serves them
 * to the access service through the data provider interface. The static fromFile factory reads a
 * YAML file, maps it onto ConfigRoot, validates it and seeds both maps from each user's own
 * permission list. Every method that touches the maps after construction synchronizes on one lock
 * object, so a check-then-act step is not interleaved with another caller's change.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.access.exceptions.AccessException;
import com.norvanix.sfu.access.exceptions.UserNotFoundException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class InMemoryDataProvider implements IAAADataProvider {
    private static final Logger log = LoggerFactory.getLogger(InMemoryDataProvider.class);

    /**
     * Guards steps that span a test and a write or both maps; the concurrent maps alone would not
     * make containsKey followed by put atomic.
     */
    private final Object lock = new Object();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, List<OperationType>> permissions = new ConcurrentHashMap<>();

    public InMemoryDataProvider() {
    }

    public InMemoryDataProvider(Map<String, User> usersMap) {
        this();
        if (usersMap != null) {
            users.putAll(usersMap);
            for (User u : usersMap.values()) {
                permissions.put(u.getId(), u.getPermissions());
            }
        }
    }

    @Override
    public User getUser(String id) {
        synchronized (lock) {
            return users.get(id);
        }
    }

    @Override
    public List<User> getUserList() {
        synchronized (lock) {
            // Returns a new list, so callers can iterate it while users are added or removed.
            return new ArrayList<>(users.values());
        }
    }

    @Override
    public List<OperationType> getPermissions(String id) {
        synchronized (lock) {
            // Gives null for an id that has no permission entry.
            return permissions.get(id);
        }
    }

    @Override
    public List<OperationType> getAnonymousPermissions() {
        // A fresh list per call means a caller that changes the result does not alter what the
        // next anonymous user gets.
        List<OperationType> anonymousPermissions = new ArrayList<>();
        anonymousPermissions.add(OperationType.ROOM_JOIN);
        anonymousPermissions.add(OperationType.ROOM_UPDATE);
        anonymousPermissions.add(OperationType.SEND_MESSAGE);
        return anonymousPermissions;
    }

    public void addUser(User u) throws AccessException {
        synchronized (lock) {
            // A second user with an existing id is refused rather than replacing the first; the
            // permissions map is left untouched here.
            if (users.containsKey(u.getId())) {
                throw new AccessException("");
            }
            users.put(u.getId(), u);
        }
    }

    public void removeUser(String id) {
        synchronized (lock) {
            users.remove(id);
            permissions.remove(id);
        }
    }

    public void addPermission(String userId, OperationType operation) throws UserNotFoundException {
        synchronized (lock) {
            if (!users.containsKey(userId)) {
                throw new UserNotFoundException("");
            }
            // The first permission for a user creates that user's list. Later calls append, so the
            // same operation added twice appears twice.
            if (!permissions.containsKey(userId)) {
                permissions.put(userId, new ArrayList<>());
            }
            permissions.get(userId).add(operation);
        }
    }

    public void removePermission(String userId, OperationType operation) {
        synchronized (lock) {
            List<OperationType> op = permissions.get(userId);
            if (op != null) {
                // List.remove(Object) drops only the first matching entry, so an operation added
                // twice needs two removals. An id with no list is ignored.
                op.remove(operation);
            }
        }
    }

    public static InMemoryDataProvider fromFile(Path path) {
        File f = new File(path.toString());
        if (f.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(f);
                Yaml yaml = new Yaml();
                // SnakeYAML yields plain maps and lists. convertValue then maps that tree onto
                // ConfigRoot, ignoring unknown keys and annotations on the model classes.
                Object data = yaml.load(input);
                ObjectMapper om = new ObjectMapper();
                om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                om.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
                ConfigRoot config = om.convertValue(data, ConfigRoot.class);
                config.validate();
                return new InMemoryDataProvider(config.getUsers());
            } catch (Throwable th) {
                throw new IllegalStateException(th);
            } finally {
                // Input stays null when opening the file failed, so there is nothing to close.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        log.error("Can't close input " + f.getName(), e);
                    }
                }
            }
        } else {
            // A missing file is not an error: the provider starts with no users, so named logins
            // fail authentication until users are added.
            log.info("Can't load config from file , " + path + ", loading empty config instead");
            return new InMemoryDataProvider(new HashMap<String, User>());
        }
    }
}
