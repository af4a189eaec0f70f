/*
 * Maps tokens to rooms through one shared instance. Register stores a new entry on each call and
 * returns its token. Resolve turns a token back into the room name, and unregister drops every
 * token of a room.
 */
package com.norvanix.sfu.token;

import com.norvanix.sfu.room.Room;

import java.util.concurrent.ConcurrentHashMap;

public class TokenStore {
    private static final TokenStore instance = new TokenStore();
    private final ConcurrentHashMap<String, TokenEntry> tokens = new ConcurrentHashMap<>();

    public static TokenStore getInstance() {
        return instance;
    }

    private TokenStore() {
    }

    public String register(Room room) {
        TokenEntry tokenEntry = new TokenEntry(room.getId(), room.getName());
        tokens.put(tokenEntry.getToken(), tokenEntry);
        return tokenEntry.getToken();
    }

    public void unregister(Room room) {
        // Matches by room id, so all tokens issued for the room by repeated register calls are
        // removed at once.
        tokens.entrySet().removeIf(entry -> entry.getValue().getRoomId().equals(room.getId()));
    }

    public String resolve(String token) throws TokenNotFoundException {
        TokenEntry tokenEntry = tokens.get(token);
        if (tokenEntry == null) {
            throw new TokenNotFoundException();
        }
        return tokenEntry.getRoomName();
    }
}
