package com.norvanix.sfu.session.datachannel;

import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.session.EventChannel;

/**
 * A participant's data channel over its event channel: the media transport carries no SCTP, so
 * room messages reach the client as room events on its WebSocket. Nothing comes in on it, so the
 * room's chat relay gets no messages; control messages come in as WebSocket requests.
 */
public class RelayDataChannel implements DataChannel {
    private final EventChannel events;

    public RelayDataChannel(EventChannel events) {
        this.events = events;
    }

    @Override
    public void setListener(DataChannelListener listener) {
    }

    @Override
    public void send(AbstractRoomEvent event) {
        events.send(event);
    }
}
