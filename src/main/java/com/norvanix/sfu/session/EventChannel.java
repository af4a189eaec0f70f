package com.norvanix.sfu.session;

import com.norvanix.sfu.room.event.AbstractRoomEvent;

/**
 * The way room events reach a participant's client.
 */
public interface EventChannel {
    void send(AbstractRoomEvent event);
}
