/*
 * Keeps one access control per room, keyed by room name, behind a single shared instance. create
 * builds a control for a room and files it under the room's name, get looks it up, and remove
 * drops the entry and closes that control.
 */
package com.norvanix.sfu.room.access;

import com.norvanix.sfu.room.Room;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The access control of each room, by room name.
 */
public class RoomAccessManager {
    private static final RoomAccessManager instance = new RoomAccessManager();
    private final Map<String, RoomAccessControl> controls = new ConcurrentHashMap<>();

    public static RoomAccessManager getInstance() {
        return instance;
    }

    /**
     * The map key is the room's name at this moment; a later create for the same name overwrites
     * the map entry.
     */
    public RoomAccessControl create(Room room) {
        RoomAccessControl control = new RoomAccessControl(room);
        controls.put(room.getName(), control);
        return control;
    }

    public RoomAccessControl get(String roomName) {
        return controls.get(roomName);
    }

    /**
     * An unknown name removes nothing and closes nothing, so this can be called more than once for
     * a room.
     */
    public void remove(String roomName) {
        RoomAccessControl control = controls.remove(roomName);
        if (control != null) {
            control.close();
        }
    }
}
