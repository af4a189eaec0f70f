package com.norvanix.sfu.clients;

import com.norvanix.sfu.aaa.model.User;
import com.norvanix.server.client.IWSClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SFU clients that are online, by user id.
 */
public class ClientRegistry {

    private static final ClientRegistry instance = new ClientRegistry();

    private final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();

    public static ClientRegistry getInstance() {
        return instance;
    }

    public void register(IWSClient client, User user) {
        sessions.put(user.getId(), new ClientSession(client));
    }

    /**
     * The user's session, or null when the user is offline.
     */
    public ClientSession get(String userId) {
        return sessions.get(userId);
    }

    public void unregister(String userId) {
        sessions.remove(userId);
    }
}
