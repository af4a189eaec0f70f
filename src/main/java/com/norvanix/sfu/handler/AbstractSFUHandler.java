package com.norvanix.sfu.handler;

import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.logging.SfuContext;
import com.norvanix.sfu.handler.data.RoomConfig;
import com.norvanix.sfu.handler.data.TrackInfo;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.session.Participant;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SFU side of a client's connection: its room and its media session in the room.
 */
public abstract class AbstractSFUHandler implements Invoker {

    protected Logger log = LoggerFactory.getLogger(getClass());
    protected SfuContext logFacility;
    protected Room room;
    protected Participant mediaSession;

    public abstract CompletableFuture<Boolean> connect(IClient client, CallArguments arguments);

    public abstract boolean connection(IClient client, Connection connection);

    public abstract CompletableFuture<Boolean> disconnect(IClient client, String reason);

    public Room createRoom(IClient client, RoomConfig config) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    public void joinRoom(IClient client, RoomConfig config) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    public boolean leaveRoom(IClient client, RoomConfig config) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    public boolean destroyRoom(IClient client, RoomConfig config) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    public boolean changeQuality(IClient client, TrackInfo trackInfo) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    public boolean muteTrack(IClient client, TrackInfo trackInfo) {
        throw new UnsupportedOperationException("Rooms are not available yet");
    }

    protected void notifyOperationFailed(IClient client, String roomName, OperationType operation, String error, Object data,
                                         String internalMessageId) {
        client.call(SFUZClientHandler.SFU_CALLBACK_STRING, new OperationFailedEvent(roomName, operation, error, data, internalMessageId));
    }
}
