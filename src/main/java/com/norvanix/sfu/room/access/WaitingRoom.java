package com.norvanix.sfu.room.access;

import com.norvanix.media.sdp.Direction;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.handler.data.WaitingRoomSubscribe;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.SFUWaitingListEvent;
import com.norvanix.sfu.room.event.TrackQualityStateEvent;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.routing.TrackCallback;
import com.norvanix.sfu.routing.TrackHandle;
import com.norvanix.sfu.routing.TrackManager;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Manages the waiting room for SFU conference rooms — the queue of participants
 * who have requested access and are pending approval.
 * Handles approval/rejection, observer subscription to pending participant tracks,
 * and broadcasting the waiting list to observers.
 */
public class WaitingRoom {

    private final Room room;
    private final Logger logger;
    /**
     * Keyed by participant; a participant's callback is invoked with true on approval or false on
     * rejection.
     */
    private final Map<Participant, AuthorizationCallback> pendingApprovals;
    /**
     * ADMIN and OWNER participants; they receive the waiting list and may subscribe to the tracks
     * of pending participants.
     */
    private final Set<Participant> observers;
    private final TrackManager trackManager;

    /**
     * Create a waiting room for the given room.
     *
     * @param room the room this waiting room belongs to
     */
    protected WaitingRoom(Room room) {
        this.room = room;
        this.logger = this.room.getLoggerFactory().getLogger(WaitingRoom.class);
        // This TrackManager is separate from the room's own routing and only holds the tracks of
        // participants in this waiting room.
        this.trackManager = new TrackManager(room.getLoggerFactory());
        this.pendingApprovals = new ConcurrentHashMap<>();
        this.observers = ConcurrentHashMap.newKeySet();
    }

    /**
     * Called when a role is assigned to a participant.
     * ADMIN and OWNER become observers; PARTICIPANT is removed from observers.
     *
     * @param participant the participant whose role changed
     * @param role        the newly assigned role
     */
    protected void applyRole(Participant participant, Role role) {
        // There is no default branch, so any other role leaves observer membership unchanged.
        switch (role) {
            case PARTICIPANT -> removeObserver(participant);
            case ADMIN, OWNER -> addObserver(participant);
        }
    }

    /**
     * Add a participant as an observer.
     *
     * @param participant the participant to add as an observer
     */
    protected void addObserver(Participant participant) {
        observers.add(participant);
    }

    /**
     * Remove a participant from the observer set.
     *
     * @param participant the participant to remove from observers
     */
    protected void removeObserver(Participant participant) {
        observers.remove(participant);
    }

    /**
     * Add a participant to the pending approval queue, register session listeners,
     * and observe any existing audio/video tracks. Broadcasts the updated waiting list.
     *
     * @param participant the participant waiting for approval
     * @param callback    the callback to notify when approval/rejection is granted
     */
    public void addPending(Participant participant, AuthorizationCallback callback) {
        // A second call for the same participant replaces the earlier callback.
        pendingApprovals.put(participant, callback);
        participant.addListener(new SessionListener() {
            @Override
            public void onAddRemoteTracks(Participant sender, List<MediaTrack> list) {
                // Tracks added later get the same direction and APPLICATION checks as the initial
                // scan below.
                for (MediaTrack track : list) {
                    if (!track.getDirection().equals(Direction.recvonly) && !track.getDirection().equals(Direction.sendrecv)
                            || track.getKind().equals(TrackKind.APPLICATION)) continue;
                    // The source is attached with no clone; observers attach their own clones in
                    // subscribeTracks.
                    WaitingRoom.this.trackManager.attach(track, null, new TrackCallback() {
                        @Override
                        public void onAttached(TrackHandle handle) {
                        }

                        @Override
                        public void onDetached(TrackHandle handle) {
                        }
                    });
                }
            }

            @Override
            public void onRemoveRemoteTracks(Participant sender, List<MediaTrack> tracks) {
                for (MediaTrack track : tracks) {
                    WaitingRoom.this.trackManager.detach(track, null);
                }
            }

            @Override
            public void onNegotiationNeeded(Participant participant, Negotiation negotiation) {
            }

            @Override
            public void onStable(Participant participant) {
            }

            @Override
            public void onClose(Participant participant) {
                // Closing the session also removes the participant from the queue and rebroadcasts
                // the list.
                WaitingRoom.this.removeParticipant(participant);
            }
        });
        // Tracks negotiated before queuing are picked up here, so observers can preview them
        // straight away.
        if (participant.getTracks() != null && !participant.getTracks().isEmpty()) {
            for (MediaTrack track : participant.getTracks()) {
                if (track.getDirection().equals(Direction.recvonly) || track.getDirection().equals(Direction.sendrecv)) {
                    // Only audio and video are previewed; data channel tracks are skipped.
                    if (track.getKind().equals(TrackKind.APPLICATION)) continue;
                    trackManager.attach(track, null, new TrackCallback() {
                        @Override
                        public void onAttached(TrackHandle handle) {

                        }

                        @Override
                        public void onDetached(TrackHandle handle) {

                        }
                    });
                }
            }
        }
        // The broadcast comes last, after all existing tracks are attached, so observers can
        // subscribe as soon as they see the entry.
        broadcastWaitingList();
    }

    /**
     * Remove a participant from pending approvals and all observer tracking.
     * Notifies remaining observers of tracks removal and broadcasts the updated waiting list.
     *
     * @param participant the participant to remove
     */
    public void removeParticipant(Participant participant) {
        // The participant is dropped from both sets first, so neither the track removal notices
        // nor the new list are sent to it.
        pendingApprovals.remove(participant);
        observers.remove(participant);
        notifyTracksRemoved(participant);
        broadcastWaitingList();
    }

    /**
     * Reject a pending participant by their external user ID.
     *
     * @param userId the external user ID of the participant to reject
     */
    public void rejectPending(String userId) {
        // Only the first match is rejected. No match does nothing, and a null userId throws
        // NullPointerException.
        for (Map.Entry<Participant, AuthorizationCallback> entry : pendingApprovals.entrySet()) {
            if (userId.equals(entry.getKey().getUserId())) {
                // The entry leaves the queue before the callback runs, as on approval: observers
                // lose its preview tracks and get the updated list.
                removeParticipant(entry.getKey());
                entry.getValue().onAuthorization(false, room);
                break;
            }
        }
    }

    /**
     * Approve a pending participant and grant room entry.
     *
     * @param userId the external user ID of the participant to approve
     * @return the approved participant, or {@code null} if not found in the pending queue
     */
    public Participant approvePending(String userId) {
        Iterator<Map.Entry<Participant, AuthorizationCallback>> it = pendingApprovals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Participant, AuthorizationCallback> entry = it.next();
            if (userId.equals(entry.getKey().getUserId())) {
                // The entry is removed before any notice goes out, so the broadcast list already
                // excludes the approved participant.
                it.remove();
                notifyTracksRemoved(entry.getKey());
                broadcastWaitingList();
                // The callback runs last, after observers have lost the preview tracks and
                // received the updated list.
                entry.getValue().onAuthorization(true, room);
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Notify all observers (except the leaving participant) about tracks being removed.
     *
     * @param participant the participant whose tracks are being removed
     */
    private void notifyTracksRemoved(Participant participant) {
        // This drops every track the manager holds for that participant id; an empty result sends
        // nothing.
        List<MediaTrack> tracks = trackManager.removeTracks(participant.getId());
        if (!tracks.isEmpty()) {
            for (Participant observer : observers) {
                if (observer.equals(participant)) continue;
                // Only observers that actually held clones of these tracks receive an event.
                List<MediaTrack> ptracks = observer.removeTracks(tracks);
                if (!ptracks.isEmpty()) {
                    sendEvent(new RemoveTracksEvent(ptracks, participant.getNickname(), room.getName(), true), observer);
                }
            }
        }
    }

    /**
     * Check whether the pending approvals queue is empty.
     *
     * @return {@code true} if no participants are waiting for approval
     */
    public boolean isPendingEmpty() {
        return pendingApprovals.isEmpty();
    }

    /**
     * Reject all pending participants and clear the pending approvals queue.
     */
    public void rejectAllPending() {
        // Each callback fires before its entry is removed. No waiting list broadcast follows, so
        // observers keep the last list they received.
        Iterator<Map.Entry<Participant, AuthorizationCallback>> it = pendingApprovals.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().onAuthorization(false, room);
            it.remove();
        }
    }

    /**
     * Subscribe an observer to the media tracks of a pending (waiting room) participant.
     * Sends an AddTracksEvent and a TrackQualityStateEvent to the observer.
     *
     * @param participant the observer requesting the subscription
     * @param event       the subscription parameters including the target participant's nickname
     * @throws RuntimeException if the target participant is not found in the waiting room
     */
    public void subscribeTracks(Participant participant, WaitingRoomSubscribe event) {
        // The target is looked up by nickname, not user ID, and only among pending participants;
        // the first match wins.
        String nickname = event.getNickname();
        Participant targetParticipant = null;
        for (Participant ptp : pendingApprovals.keySet()) {
            if (ptp.getNickname().equals(nickname)) {
                targetParticipant = ptp;
                break;
            }
        }
        if (targetParticipant == null) {
            throw new RuntimeException("Failed to find participant");
        }
        List<MediaTrack> tracks = trackManager.getTracks(targetParticipant.getId());
        TracksQualityInfo tracksQualityInfo = new TracksQualityInfo();
        tracksQualityInfo.setNickName(targetParticipant.getNickname());
        // clones must be index-aligned with tracks: clones.get(i) is the observer's copy of
        // tracks.get(i).
        List<MediaTrack> clones = participant.addTracks(tracks, false);
        for (int i = 0; i < tracks.size(); i++) {
            trackManager.attach(tracks.get(i), clones.get(i), null);
            tracksQualityInfo.addTrackQualityInfo(clones.get(i), trackManager.getQuality(tracks.get(i)));
        }
        // The request's internal message id is echoed so the client can match the reply; the event
        // is sent even when there are no tracks.
        sendEvent(new AddTracksEvent(clones, targetParticipant.getNickname(), room.getName(), true, event.getInternalMessageId()), participant);
        // The quality event is skipped when no track produced quality info.
        if (tracksQualityInfo.getTracks() != null && !tracksQualityInfo.getTracks().isEmpty()) {
            sendEvent(new TrackQualityStateEvent(tracksQualityInfo, room.getName(), null), participant);
        }
        participant.addTracks(null, true);
    }

    /**
     * Unsubscribe an observer from the media tracks of a pending (waiting room) participant.
     *
     * @param participant the observer requesting the unsubscription
     * @param event       the unsubscription parameters including the target participant's nickname
     * @throws RuntimeException if the target participant is not found in the waiting room
     */
    public void unsubscribeTracks(Participant participant, WaitingRoomSubscribe event) {
        String nickname = event.getNickname();
        Participant targetParticipant = null;
        for (Participant ptp : pendingApprovals.keySet()) {
            if (ptp.getNickname().equals(nickname)) {
                targetParticipant = ptp;
                break;
            }
        }
        if (targetParticipant == null) {
            throw new RuntimeException("Failed to find participant");
        }
        List<MediaTrack> tracks = trackManager.getTracks(targetParticipant.getId());
        // A clone carries the id of its track; tracks added after the subscription have no
        // clone, so the pairing is by id.
        List<MediaTrack> clones = participant.removeTracks(tracks);
        if (!tracks.isEmpty() && !clones.isEmpty()) {
            for (MediaTrack track : tracks) {
                for (MediaTrack clone : clones) {
                    if (clone.getId().equals(track.getId())) {
                        trackManager.detach(track, clone);
                    }
                }
            }
        }
        // Sent even when nothing was removed, carrying the request's message id.
        sendEvent(new RemoveTracksEvent(clones, targetParticipant.getNickname(), room.getName(), true, event.getInternalMessageId()), participant);
    }

    /**
     * Send a room event to a participant, logging a warning on failure.
     *
     * @param data        the event to send
     * @param participant the participant to receive the event
     */
    private void sendEvent(AbstractRoomEvent data, Participant participant) {
        try {
            // Failures are logged and swallowed, so one unreachable observer does not abort the
            // loops that call this.
            participant.getConnection().send(data);
        } catch (Exception e) {
            logger.warn("Failed to send event " + data.getType() + " to " + participant.getId());
        }
    }

    /**
     * Broadcast the current waiting list of pending participants to all observers.
     */
    public void broadcastWaitingList() {
        // One event instance carries a full snapshot of the queue and is sent to every observer.
        SFUWaitingListEvent data = new SFUWaitingListEvent(room.getName());
        Set<SFUUser> users = data.getUsers();
        for (Participant participant : pendingApprovals.keySet()) {
            users.add(new SFUUser(participant.getUserId(), participant.getNickname()));
        }
        for (Participant participant : observers) {
            sendEvent(data, participant);
        }
    }
}
