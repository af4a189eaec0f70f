/*
 * Keeps one client's room and media session in two fields. joinRoom, setRemoteSdp, leaveRoom,
 * destroyRoom and the track methods read these fields, and leaveRoom and destroyRoom clear them.
 * Errors go back to the client as an OperationFailedEvent on the SFU callback. Session events also
 * reach the client on that callback.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.logging.SfuContext;
import com.norvanix.sfu.handler.data.RoomConfig;
import com.norvanix.sfu.handler.data.SdpInfo;
import com.norvanix.sfu.handler.data.TrackInfo;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.access.RoomAccessManager;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.RemoteSdpEvent;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.session.SfuSessionImpl;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SFU side of a client's connection: its room and its media session in the room. The session
 * sends its SDP to the client as REMOTE_SDP events: the answer to the client's offer, and an offer
 * whenever the room changes its tracks; the client sends its answers (and offers of its own) with
 * setRemoteSdp.
 */
public abstract class AbstractSFUHandler implements Invoker {

    /**
     * Named after the runtime class, so each subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Handed to every media session that joinRoom creates.
     */
    protected SfuContext logFacility;
    /**
     * Null while the client is in no room; leaveRoom and destroyRoom set it back to null.
     */
    protected Room room;
    /**
     * Cleared together with room by leaveRoom and destroyRoom.
     */
    protected Participant mediaSession;

    public abstract CompletableFuture<Boolean> connect(IClient client, CallArguments arguments);

    public abstract boolean connection(IClient client, Connection connection);

    public abstract CompletableFuture<Boolean> disconnect(IClient client, String reason);

    /**
     * Uses RoomManager.createRoom, which returns an existing room of that name unchanged and
     * ignores this pin. It does not join the client or set the room field.
     */
    public Room createRoom(IClient client, RoomConfig config) {
        return RoomManager.getInstance().createRoom(config.getName(), config.getPin());
    }

    /**
     * Creates the client's media session under the request's nickname; it is left null on failure.
     */
    public void joinRoom(IClient client, RoomConfig config) {
        try {
            SfuSessionImpl session = new SfuSessionImpl(null, config.getNickname(), logFacility);
            // Every session event goes to the client on the SFU callback.
            session.setEventChannel(event -> client.call(SFUZClientHandler.SFU_CALLBACK_STRING, event));
            session.addListener(new SessionListener() {
                @Override
                public void onAddRemoteTracks(Participant participant, List<MediaTrack> tracks) {
                }

                @Override
                public void onRemoveRemoteTracks(Participant participant, List<MediaTrack> tracks) {
                }

                // STABLE makes the participant create a new offer. OFFER_CREATED or ANSWER_CREATED
                // sends its local SDP as a RemoteSdpEvent typed "offer" or "answer": OFFER_CREATED
                // with SDP s gives SdpInfo("offer", s). Other states do nothing.
                @Override
                public void onNegotiationNeeded(Participant participant, Negotiation state) {
                    try {
                        if (state == Negotiation.STABLE) {
                            participant.createOffer();
                        } else if (state == Negotiation.OFFER_CREATED || state == Negotiation.ANSWER_CREATED) {
                            session.getEventChannel().send(new RemoteSdpEvent(config.getName(),
                                    new SdpInfo(state == Negotiation.OFFER_CREATED ? "offer" : "answer", participant.getLocalSdp())));
                        }
                    } catch (Exception e) {
                        // Logged only; the client gets no failure event from renegotiation.
                        log.error("Failed to renegotiate", e);
                    }
                }

                @Override
                public void onStable(Participant participant) {
                }

                @Override
                public void onClose(Participant participant) {
                }
            });
            // Assigned only after the listener is wired, so a failure above leaves the field as it
            // was.
            mediaSession = session;
        } catch (Exception e) {
            log.error("Failed to create a media session", e);
            // Reported as ROOM_JOIN with the request's message id so the client can match it to
            // its join request.
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, e.getMessage(), config, config.getInternalMessageId());
        }
    }

    /**
     * The client's answer to its session's offer, or an offer of its own, which the session answers.
     */
    public void setRemoteSdp(IClient client, SdpInfo info) {
        try {
            // Only the exact type "offer" is processed as an offer; any other type, null included,
            // is applied as an answer.
            if ("offer".equals(info.getType())) {
                mediaSession.processOffer(info.getSdp());
            } else {
                mediaSession.setRemoteSdp(info.getSdp());
            }
        } catch (Exception e) {
            log.error("Failed to apply the client's SDP", e);
            // String.valueOf turns a null message into "null"; the room name is "" when there is
            // no room, and no message id is sent.
            notifyOperationFailed(client, room == null ? "" : room.getName(), OperationType.ROOM_UPDATE, String.valueOf(e.getMessage()), info, null);
        }
    }

    /**
     * With no room or no session it sends a failure event and returns false. Otherwise it leaves
     * and clears both fields, so a second call fails.
     */
    public boolean leaveRoom(IClient client, RoomConfig config) {
        if (room == null || mediaSession == null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_UPDATE, "Room is not available", config, config.getInternalMessageId());
            return false;
        }
        room.leave(mediaSession, config.getInternalMessageId());
        room = null;
        mediaSession = null;
        return true;
    }

    /**
     * Destroys the client's room: everyone in it is evicted and its invite token ends.
     */
    public boolean destroyRoom(IClient client, RoomConfig config) {
        // Drops the room's access entry first; RoomManager then removes the room and evicts all
        // its participants.
        RoomAccessManager.getInstance().remove(room.getName());
        RoomManager.getInstance().destroyRoom(room.getName());
        room = null;
        mediaSession = null;
        return true;
    }

    public boolean changeQuality(IClient client, TrackInfo trackInfo) {
        // False when there is no room; otherwise the room's own result.
        return room != null && room.changeQuality(mediaSession, trackInfo.getId(), trackInfo.getQuality(), trackInfo.getTid());
    }

    /**
     * Returns true whenever muteTrack returns without throwing.
     */
    public boolean muteTrack(IClient client, TrackInfo trackInfo) {
        room.muteTrack(mediaSession, trackInfo.getId(), trackInfo.isMute());
        return true;
    }

    /**
     * Wraps the failure in an OperationFailedEvent and sends it on the SFU callback.
     */
    protected void notifyOperationFailed(IClient client, String roomName, OperationType operation, String error, Object data,
                                         String internalMessageId) {
        client.call(SFUZClientHandler.SFU_CALLBACK_STRING, new OperationFailedEvent(roomName, operation, error, data, internalMessageId));
    }
}
