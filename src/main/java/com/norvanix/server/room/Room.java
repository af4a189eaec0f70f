package com.norvanix.server.room;

import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.RoomStatusEvent;

/**
 * A room of clients that publish streams to each other.
 */
public interface Room {

    String getName();

    /**
     * Tells every member of the room.
     */
    void publishEvent(RoomStatusEvent event);

    void removeClient(MediaWCSClient client);
}
