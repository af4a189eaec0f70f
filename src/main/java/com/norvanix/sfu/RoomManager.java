package com.norvanix.sfu;

import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.RoomImpl;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.Participant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conference rooms of the server, by name.
 */
public class RoomManager {
    private static final RoomManager instance = new RoomManager();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    public static RoomManager getInstance() {
        return instance;
    }

    public Room getRoom(String name) {
        return rooms.get(name);
    }

    /**
     * The room of that name, created with the pin if there is none.
     */
    public Room createRoom(String name, String pin) {
        return rooms.computeIfAbsent(name, n -> new RoomImpl(n, pin));
    }

    /**
     * Joins the participant to the room of that name, which is created with the pin if there is none.
     */
    public Room createRoom(Participant participant, String name, String pin, String internalMessageId)
            throws RestrictedAccessException {
        Room room = createRoom(name, pin);
        room.join(participant, pin, internalMessageId);
        return room;
    }

    /**
     * Removes the room and evicts everyone in it.
     */
    public void destroyRoom(String name) {
        Room room = rooms.remove(name);
        if (room != null) {
            room.evictAll();
        }
    }
}
