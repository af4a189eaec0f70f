package com.norvanix.sfu.session.datachannel;

import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.session.EventChannel;

/**
 * A participant's data channel over its event channel: the media transport carries no SCTP, so
 * room messages reach the client as room events on its WebSocket. The listener is kept for the
 * client's messages, which have no way in over that socket.
 */
public class RelayDataChannel implements DataChannel {
    private final EventChannel events;
    private volatile DataChannelListener listener;

    public RelayDataChannel(EventChannel events) {
        this.events = events;
    }

    @Override
    public void setListener(DataChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void send(AbstractRoomEvent event) {
        events.send(event);
    }
}
