/*
 * Pairs a room id and name with a token made from a random UUID when the entry is created. None of
 * the three values changes afterwards.
 */
package com.norvanix.sfu.token;

import java.util.UUID;

/**
 * An invite token of a room.
 */
public class TokenEntry {
    private final String token = UUID.randomUUID().toString();
    private final String roomId;
    private final String roomName;

    public TokenEntry(String roomId, String roomName) {
        this.roomId = roomId;
        this.roomName = roomName;
    }

    public String getToken() {
        return token;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }
}
