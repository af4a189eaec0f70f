package com.norvanix.sfu.room.access;

import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.handler.data.WaitingRoomSubscribe;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.event.RoleAssignedEvent;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.token.TokenStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages access control for a single SFU conference room.
 * Owns the waiting room (participant approval) and role management.
 * Registers the room with TokenStore.
 */
public class RoomAccessControl {

    private final Room room;
    private final Map<Participant, Role> roles;
    private final WaitingRoom waitingRoom;
    private final String roomId;
    /**
     * Defaults to on, so every join request waits for approval until setWaitingRoomEnabled(false)
     * succeeds.
     */
    private boolean waitingRoomEnabled = true;

    /**
     * Create access control for a room. Registers with TokenStore immediately.
     *
     * @param room the room to manage access for
     */
    public RoomAccessControl(Room room) {
        this.room = room;
        this.roles = new ConcurrentHashMap<>();
        this.waitingRoom = new WaitingRoom(room);
        // Constructing an instance registers the room with TokenStore and keeps the returned
        // string as the room id; close() is the only place here that unregisters it.
        this.roomId = TokenStore.getInstance().register(room);
    }

    /**
     * Assign a role to a participant.
     * Notifies the participant via {@link RoleAssignedEvent} and updates waiting room membership.
     *
     * @param participant the participant to assign the role to
     * @param role        the role to assign
     */
    public void assignRole(Participant participant, Role role) {
        // The map is updated before the observer set changes and before the event goes out, so
        // getRole already returns the new role when the participant receives the event.
        roles.put(participant, role);
        waitingRoom.applyRole(participant, role);
        participant.getConnection().send(new RoleAssignedEvent(participant.getNickname(), role, room.getName()));
    }

    /**
     * Get the assigned role for a participant.
     *
     * @param participant the participant to query
     * @return the assigned {@link Role}, or {@code null} if not yet assigned
     */
    public Role getRole(Participant participant) {
        return roles.get(participant);
    }

    /**
     * Handle a join request — assign PARTICIPANT role and either add to waiting room or grant entry directly.
     *
     * @param participant the participant requesting to join
     * @param callback    the callback to notify when a decision is made
     */
    public void requestJoin(Participant participant, AuthorizationCallback callback) {
        // Every join resets the role to PARTICIPANT, which also removes the participant from the
        // waiting room observers even if they were ADMIN or OWNER before.
        assignRole(participant, Role.PARTICIPANT);
        if (waitingRoomEnabled) {
            waitingRoom.addPending(participant, callback);
        } else {
            // With the waiting room off, the callback runs synchronously, before requestJoin
            // returns.
            callback.onAuthorization(true, room);
        }
    }

    /**
     * Approve a pending participant's entry into the room by their external user ID.
     *
     * @param userId the external user ID of the participant to approve
     * @return {@code true} if the participant was found and approved, {@code false} otherwise
     */
    public boolean approveParticipant(String userId) {
        // Matches on the external user ID, and only the first pending participant with that ID is
        // approved.
        return waitingRoom.approvePending(userId) != null;
    }

    /**
     * Reject a pending participant's entry into the room by their external user ID.
     *
     * @param userId the external user ID of the participant to reject
     */
    public void rejectParticipant(String userId) {
        // The participant leaves the pending queue, and then its callback gets false.
        waitingRoom.rejectPending(userId);
    }

    /**
     * Remove a participant from access control and waiting room tracking.
     *
     * @param participant the participant to remove
     */
    public void removeParticipant(Participant participant) {
        // The waiting room side also notifies the remaining observers about removed tracks and
        // rebroadcasts the waiting list.
        roles.remove(participant);
        waitingRoom.removeParticipant(participant);
    }

    /**
     * Subscribe an observer to the media tracks of a pending (waiting room) participant.
     *
     * @param participant the observer requesting track subscription
     * @param event       the subscription parameters
     */
    public void subscribeTracks(Participant participant, WaitingRoomSubscribe event) {
        waitingRoom.subscribeTracks(participant, event);
    }

    /**
     * Unsubscribe an observer from the media tracks of a pending (waiting room) participant.
     *
     * @param participant the observer requesting track unsubscription
     * @param event       the unsubscription parameters
     */
    public void unsubscribeTracks(Participant participant, WaitingRoomSubscribe event) {
        waitingRoom.unsubscribeTracks(participant, event);
    }

    /**
     * Check whether the waiting list is currently empty.
     *
     * @return {@code true} if there are no pending participants
     */
    public boolean isWaitingListEmpty() {
        return waitingRoom.isPendingEmpty();
    }

    /**
     * Get the token registered for this room.
     *
     * @return the room's token string
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Enable or disable the waiting room for this room.
     *
     * @param enabled {@code true} to enable the waiting room; {@code false} to auto-admit all join requests
     * @return {@code true} if the setting was applied; {@code false} if there are pending participants
     */
    public boolean setWaitingRoomEnabled(boolean enabled) {
        // Refused while anyone is pending; the setting is then left unchanged and false is
        // returned.
        if (!waitingRoom.isPendingEmpty()) {
            return false;
        }
        this.waitingRoomEnabled = enabled;
        return true;
    }

    /**
     * Close the room: reject all pending participants and unregister the room from TokenStore.
     */
    public void close() {
        // Pending callbacks receive false before the room is unregistered, and the queue is left
        // empty.
        waitingRoom.rejectAllPending();
        TokenStore.getInstance().unregister(room);
    }
}
