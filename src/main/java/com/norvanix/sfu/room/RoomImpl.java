/*
 * Manages one media room: it admits participants after a pin and nickname check, relays their
 * media tracks, data-channel messages and control messages to the others, and removes them on
 * leave, detach, close or eviction. join attaches an anonymous SessionListener to each
 * participant, and that listener together with join drives announceJoined and addRemoteTracks,
 * which put the participant into the shared sessions set and link each published track to a
 * per-receiver copy in the TrackRegistry. A participant enters sessions, and so receives
 * broadcasts, only in announceJoined, which runs either inside join or on the first onStable
 * callback. Room events travel over each participant's event channel, while chat and control
 * messages use the data channel. RoomListener observers hear of joins, leaves and track changes,
 * and any exception they throw is logged rather than propagated.
 */
package com.norvanix.sfu.room;

import com.norvanix.media.sdp.MediaDirection;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sfu.bridge.BridgeHandler;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.track.TrackCallback;
import com.norvanix.sfu.track.TrackHandle;
import com.norvanix.sfu.track.TrackManager;
import com.norvanix.sfu.track.TrackRegistry;
import com.norvanix.sfu.room.event.ACKEvent;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.ControlMessageEvent;
import com.norvanix.sfu.room.event.DetachedEvent;
import com.norvanix.sfu.room.event.EvictedEvent;
import com.norvanix.sfu.room.event.JoinedEvent;
import com.norvanix.sfu.room.event.LeftEvent;
import com.norvanix.sfu.room.event.MessageEvent;
import com.norvanix.sfu.room.event.MuteTracksEvent;
import com.norvanix.sfu.room.event.ParticipantListEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.TrackQualityStateEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.DataChannelMessage;
import com.norvanix.sfu.room.event.data.Message;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.sfu.session.datachannel.DataChannelListener;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.stats.ParticipantStats;
import com.norvanix.sfu.stats.RoomStats;
import com.norvanix.sfu.stats.StatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomImpl implements Room {

	/**
	 * Used only for the creation message in the constructor; everything else logs through the
	 * room-scoped logger taken from the context.
	 */
	private static final Logger log = LoggerFactory.getLogger(RoomImpl.class);
	private final Logger logger;
	
	/**
	 * Holds only participants that announceJoined has added; membership here decides who receives
	 * broadcasts and who counts for nickname checks, session counts and stats, and iteration order
	 * is unspecified.
	 */
	private final Set<Participant> sessions = ConcurrentHashMap.newKeySet();
	private final String roomName;
	private final SfuContext context;
	/**
	 * A null pin means join accepts any participant pin.
	 */
	private final String pin;
	/**
	 * Tracks are grouped by publisher session id, as getTracksByPin and takeTracks are queried
	 * with session ids.
	 */
	private final TrackRegistry trackRegistry;
	/**
	 * A concurrent set, so adding the same listener twice keeps a single entry.
	 */
	private final Set<RoomListener> listeners = ConcurrentHashMap.newKeySet();
	
	/**
	 * Holds the listener join installed for each participant, so detach can unregister it from the
	 * session; leave drops the entry without unregistering it.
	 */
	private final ConcurrentHashMap<Participant, SessionListener> sessionListeners = new ConcurrentHashMap<Participant, SessionListener>();
	/**
	 * Created with this room only when the bridge setting is on at construction; otherwise null.
	 */
	private final BridgeHandler bridge;

	public RoomImpl(String name, String pin) {
		this.roomName = name;
		this.pin = pin;
		// The context, the per-room logger and the track registry are all derived from the room
		// name, so they must be set before anything that logs or touches tracks.
		this.context = SfuContext.create(name);
		this.logger = context.getLogger(RoomImpl.class);
		this.trackRegistry = new TrackManager(context);
		if(Settings.SFU_BRIDGE_ENABLED.getValue()) {
			this.bridge = new BridgeHandler(this);
		} else {
			this.bridge = null;
		}
		log.info("Created room with name " + name + " pin " + pin);
	}



	@Override
	public void addListener(RoomListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(RoomListener l) {
		listeners.remove(l);
	}
	
	@Override
	public synchronized void join(Participant session, String participantPin, String internalMessageId)
		throws RestrictedAccessException {
		// A null room pin skips the check; otherwise the participant pin must match exactly, and a
		// null participant pin is rejected.
		if(this.pin != null && !this.pin.equals(participantPin))
			throw new RestrictedAccessException("Wrong pin");
		// Only participants already in sessions are compared, so one whose join still waits for
		// onStable does not yet hold its nickname.
		if(!isNicknameFree(session.getNickname()))
			throw new RestrictedAccessException("Nickname unavailable");
		
		var sessionListener = new SessionListener() {
			
			// Starts true when the participant arrived with pending tracks, because join then
			// decides the announcement (and resets it when it leaves that to onStable); onStable
			// announces only while this is false.
			private boolean tracksHandled = session.getPendingTracks() != null && !session.getPendingTracks().isEmpty();
			// Tracks reported by onAddRemoteTracks and not yet announced; onStable hands this list
			// to addRemoteTracks, which clears it once the tracks have been sent to the others.
			private List<MediaTrack> remoteTracks = new ArrayList<>();
			
			@Override
			public void onAddRemoteTracks(Participant someSession, List<MediaTrack> tracks) {
				for (MediaTrack mediaTrack : tracks) {
					// quality changes of this track are reported to every other participant
					trackRegistry.link(mediaTrack, null, new TrackCallback() {

						@Override
						public void onAdded(TrackHandle handle) {
						}

						@Override
						public void onRemoved(TrackHandle handle) {
						}

						@Override
						public void onQualityChanged(TrackHandle handle, String quality, boolean distinct) {
							// Each receiver holds its own copy of the track, so the copy is found
							// by id in that receiver's tracks; receivers without a copy get no
							// event.
							for (Participant oneOfSessions : sessions) {
								if(oneOfSessions.equals(someSession)) {
									continue;
								} else {
									MediaTrack track = null;
									
									for (MediaTrack candidate : oneOfSessions.getTracks()) {
										if(candidate.getId().equals(mediaTrack.getId())) {
											track = candidate;
											break;
										}
									}
									
									if(track == null) {
									} else {
										TrackQualityStateEvent evt = new TrackQualityStateEvent(
												track,
												someSession.getNickname(),
												quality,
												distinct,
												roomName);
											trySendTo(evt, oneOfSessions);
											
									}
								}
							}
						}

					});
				}
				
				// Announcing to the other participants waits for the next onStable, while
				// RoomListeners are told right away.
				remoteTracks.addAll(tracks);
				for (RoomListener l : listeners) {
					try {
						l.addTracks(someSession, tracks);
					} catch (Exception e) {
						logger.warn("Failed to notify listener " + l + ", add tracks.");
					}
				}
			}

			@Override
			public void onRemoveRemoteTracks(Participant someSession, List<MediaTrack> tracks) {
				for (MediaTrack mediaTrack : tracks) {
					trackRegistry.remove(mediaTrack, null);
				}
				
				for (RoomListener l : listeners) {
					try {
						l.removeTracks(someSession, tracks);
					} catch (Exception e) {
						logger.warn("Failed to notify listener " + l + ", remove tracks");
					}
				}
				
				// The owner is excluded by session id, and each other participant is sent its own
				// copies as returned by mapTracks.
				for (Participant oneOfSessions : sessions) {
					if(oneOfSessions.getSessionId().equals(someSession.getSessionId())) {
						continue;
					} else {
						List<MediaTrack> removeList = oneOfSessions.mapTracks(tracks);
						RemoveTracksEvent evt = new RemoveTracksEvent(
								removeList,
								someSession.getNickname(),
								roomName);
						trySendTo(evt, oneOfSessions);
					}
				}
			}

			@Override
			public void onNegotiationNeeded(Participant someSession, Negotiation state) {
			}

			@Override
			public void onStable(Participant someSession) {
				// Example: a participant that joined with no pending tracks arrives here with
				// false and is announced; addRemoteTracks then returns true, so later stable
				// transitions only announce newly added tracks.
				if(!tracksHandled) {
					announceJoined(someSession, internalMessageId);
				}
				tracksHandled = addRemoteTracks(remoteTracks, tracksHandled, someSession);
			}

			@Override
			public void onClose(Participant someSession) {
				// takeTracks returns the tracks the registry holds under this session id; when
				// there are none, no RemoveTracksEvent is sent and no listener is called.
				List<MediaTrack> removed = trackRegistry.takeTracks(someSession.getSessionId());
				if(!removed.isEmpty()) {
					for (Participant remainedSession : sessions) {
						if(remainedSession.equals(someSession)) {
							continue;
						} else {
							List<MediaTrack> notifyRemoved = remainedSession.mapTracks(removed);
							RemoveTracksEvent removeEvent = new RemoveTracksEvent(notifyRemoved, someSession.getNickname(), roomName);
							trySendTo(removeEvent, remainedSession);
						}
					}
					for (RoomListener l : listeners) {
						try {
							l.removeTracks(someSession, removed);
						} catch (Exception e) {
							logger.warn("Failed to notify listener " + l + ", remove tracks.");
						}
					}
				}
				// Ends in leave with no message id, which broadcasts LeftEvent, notifies listeners
				// and closes the session.
				leave(someSession, null);
			}
		};
		// Registered before the pending-track handling below, so any later track or stable
		// callback reaches this listener.
		this.sessionListeners.put(session, sessionListener);
		session.addListener(sessionListener);

		if(session.getPendingTracks() != null && !session.getPendingTracks().isEmpty()) {
			
			List<MediaTrack> forAdd = new ArrayList<MediaTrack>();
			for (MediaTrack mediaTrack : session.getPendingTracks()) {
				// Keeps recvonly or sendrecv tracks that are not APPLICATION; for example, pending
				// sendrecv audio, sendonly video and an application track yield a forAdd list
				// holding only the audio.
				if(mediaTrack.getDirection().equals(MediaDirection.recvonly) || mediaTrack.getDirection().equals(MediaDirection.sendrecv)) {
					if(!mediaTrack.getKind().equals(TrackKind.APPLICATION))
						forAdd.add(mediaTrack);
				}
			}
			// With tracks to announce, the participant is announced now, receives the tracks
			// others already publish and has its own sent out; tracksHandled stays true, so
			// onStable only announces tracks added later.
			if(!forAdd.isEmpty()) {
				announceJoined(session, internalMessageId);
				addRemoteTracks(forAdd, false, session);
			} else {
				// With no tracks to announce, the participant is announced now only if negotiation
				// is already stable; otherwise the flag is reset so onStable announces it. The
				// data channel relay is set in both cases, and addRemoteTracks sets it again when
				// it runs with a false flag.
				if(session.getNegotiation().equals(Negotiation.STABLE)) {
					announceJoined(session, internalMessageId);
					addRemoteTracks(forAdd, false, session);
				} else {
					sessionListener.tracksHandled = false;
				}
				session.getDataChannel().setListener(new DataChannelListener() {
					@Override
					public void onMessage(DataChannelMessage m) {
						relayDataMessage(session, m);
					}
				});
			}
		}
	}

	/**
	 * The order matters: the broadcast happens before the participant joins sessions, so others
	 * get the plain JoinedEvent and the newcomer only the variant carrying internalMessageId.
	 */
	private void announceJoined(Participant session, String internalMessageId) {
		logger.info(session.getNickname() + " joined");
		
		broadcast(new JoinedEvent(session.getNickname(), roomName));
		sendTo(new JoinedEvent(session.getNickname(), roomName, internalMessageId),
			session);
		
		for (RoomListener l : listeners) {
			try {
				l.joined(session);
			} catch (Exception e) {
				logger.warn("Failed to notify listener " + l + ", joined");
			}
		}
		
		// Built before sessions.add, so the list names every member except the newcomer.
		List<String> nicknames = new ArrayList<>(sessions.size());
		for (Participant s : sessions)
			nicknames.add(s.getNickname());
		sendTo(new ParticipantListEvent(nicknames, roomName), session);
		sessions.add(session);
	}

	/**
	 * On a call with tracksHandled false, it wires the data channel relay and sends the
	 * participant every track the other members already publish; on every call it then announces
	 * forAdd to each other member. It returns the updated flag and clears forAdd when that list
	 * was not empty.
	 */
	private boolean addRemoteTracks(List<MediaTrack> forAdd, boolean tracksHandled, Participant participant) {
		
		if(!tracksHandled) {
			
			participant.getDataChannel().setListener(new DataChannelListener() {
				@Override
				public void onMessage(DataChannelMessage m) {
					relayDataMessage(participant, m);
				}
			});
			tracksHandled = true;
			// Every caller has already added the participant to sessions, so a size above one
			// means at least one other member exists.
			if(sessions.size() > 1) {
				Map<String, List<MediaTrack>> trackStore = trackRegistry.getTracksByPin();
				// Drops the participant's own published tracks so it is not offered its own media.
				trackStore.remove(participant.getSessionId());
				for (Map.Entry<String, List<MediaTrack>> entry : trackStore.entrySet()) {
					// The inner loop finds the entry's owner by session id to name it in the
					// events, then stops.
					for (Participant oneOfSessions : sessions) {
						TracksQualityInfo qualityInfo = new TracksQualityInfo();
						qualityInfo.setNickName(oneOfSessions.getNickname());
						if(oneOfSessions.getSessionId().equals(entry.getKey())) {
							// The index loop pairs element i of the source list with element i of
							// the mapped list, so both lists need the same length and order.
							List<MediaTrack> tracksList = participant.mapTracks(entry.getValue(), false);
							for (int i = 0; i < entry.getValue().size(); i++) {
								trackRegistry.link(entry.getValue().get(i), tracksList.get(i), null);
								qualityInfo.addTrackQualityInfo(tracksList.get(i), trackRegistry.qualityInfo(entry.getValue().get(i)));
							}
							
							trySendTo(new AddTracksEvent(tracksList, oneOfSessions.getNickname(), roomName), participant);
							if(qualityInfo.getTracks() != null && !qualityInfo.getTracks().isEmpty()) {
								trySendTo(new TrackQualityStateEvent(qualityInfo, roomName), participant);
							}
							break;
						}
					}
				}
				participant.mapTracks(null, true);
			}
		}
		
		// With nothing new to announce it returns early without clearing; for example, join with
		// no announceable tracks returns true here.
		if(forAdd.isEmpty())
			return tracksHandled;
		for (Participant oneOfSessions : sessions) {
			if(oneOfSessions.getSessionId().equals(participant.getSessionId())) {
				continue;
			} else {
				TracksQualityInfo qualityInfo = new TracksQualityInfo();
				qualityInfo.setNickName(participant.getNickname());
				for (MediaTrack mediaTrack : forAdd) {
					// A direction other than recvonly is logged with a stack trace, but the track
					// is still announced.
					if(!mediaTrack.getDirection().equals(MediaDirection.recvonly)) {
						logger.error("Wrong remote track state ", new Exception());
					}
				}
				// Each receiver gets its own copies; source track i is linked to copy i in the
				// registry, and its current quality is reported to that receiver.
				List<MediaTrack> tracksList = oneOfSessions.mapTracks(forAdd, false);
				trySendTo(new AddTracksEvent(tracksList, participant.getNickname(), roomName), oneOfSessions);
				for (int i = 0; i < forAdd.size(); i++) {
					trackRegistry.link(forAdd.get(i), tracksList.get(i), null);
					qualityInfo.addTrackQualityInfo(tracksList.get(i), trackRegistry.qualityInfo(forAdd.get(i)));
				}
				if(qualityInfo.getTracks() != null && !qualityInfo.getTracks().isEmpty()) {
					trySendTo(new TrackQualityStateEvent(qualityInfo, roomName), oneOfSessions);
				}
				oneOfSessions.mapTracks(null, true);
			}
		}
		// For onStable this clears remoteTracks, so the same tracks are not announced twice.
		forAdd.clear();
		return tracksHandled;
	}

	@Override
	public synchronized void leave(Participant session, String internalMessageId) {
		logger.info(session.getNickname() + " left");
		sessionListeners.remove(session);
		// A participant that was never announced is not in sessions, so no LeftEvent goes out, yet
		// listeners are still told and the session is closed.
		if(sessions.remove(session)) {
			// Sent after removal, so the leaving participant receives only the LeftEvent that
			// carries internalMessageId.
			broadcast(new LeftEvent(session.getNickname(), roomName));
			sendTo(new LeftEvent(session.getNickname(), roomName, internalMessageId), session);
		}
		
		for (RoomListener l : listeners) {
			try {
				l.left(session);
			} catch (Exception e) {
				logger.warn("Failed to notify listener " + l + ", left");
			}
		}
		session.close();
	}
	
	@Override
	public void detach(Participant session) {
		logger.info(session.getNickname() + " detaching");
		if(sessions.remove(session)) {
			
			List<MediaTrack> removed = trackRegistry.takeTracks(session.getSessionId());
			if(!removed.isEmpty()) {
				for (Participant remainedSession : sessions) {
					if(remainedSession.equals(session)) {
						continue;
					} else {
						List<MediaTrack> notifyRemoved = remainedSession.mapTracks(removed);
						RemoveTracksEvent removeEvent = new RemoveTracksEvent(notifyRemoved, session.getNickname(), roomName);
						trySendTo(removeEvent, remainedSession);
					}
				}
				for (RoomListener l : listeners) {
					try {
						l.removeTracks(session, removed);
					} catch (Exception e) {
						logger.warn("Failed to notify listener " + l + ", remove tracks.");
					}
				}
			}
			
			session.setTrackGroup(trackRegistry.getGroup());
			SessionListener l = sessionListeners.remove(session);
			if (l != null)
				session.removeListener(l);
			// Broadcast after removal, so only the remaining members get LeftEvent and the
			// detached participant gets only DetachedEvent.
			broadcast(new LeftEvent(session.getNickname(), roomName));
			sendTo(new DetachedEvent(session.getNickname(), roomName), session);
		}

		// Listeners hear left even when the participant was not in sessions.
		for (RoomListener l : listeners) {
			try {
				l.left(session);
			} catch (Exception e) {
				logger.warn("Failed to notify listener " + l + ", left");
			}
		}
	}
	
	@Override
	public boolean changeQuality(Participant participant, String trackId, String quality, String tid) {
		
		logger.info("Change quality for session " + participant.getSessionId()
			+ " track " + trackId + " to quality " + quality + " tid " + tid);
		
		MediaTrack neededTrack = null;
		
		// Only the given participant's tracks are searched by id; with no match it returns false
		// without touching the registry, and otherwise it delegates and returns true whatever the
		// registry does.
		for (MediaTrack mediaTrack : participant.getTracks()) {
			if(mediaTrack.getId().equals(trackId)) {
				neededTrack = mediaTrack;
				break;
			}
		}
		
		if(neededTrack == null) {
			logger.error("Failed to find track " + trackId);
			return false;
		} else {
			trackRegistry.changeQuality(neededTrack.getId(), neededTrack, quality, tid);
			return true;
		}
	}

	@Override
	public void muteTrack(Participant participant, String trackId, boolean mute) {
		
		logger.info("Mute track " + participant.getSessionId()
				+ " track " + trackId + " mute " + mute);
		
		MediaTrack neededTrack = null;
		
		for (MediaTrack mediaTrack : participant.getTracks()) {
			if(mediaTrack.getId().equals(trackId)) {
				neededTrack = mediaTrack;
				break;
			}
		}
		
		if(neededTrack == null) {
			logger.error("Failed to find track " + trackId);
			return;
		}
			
		// mute returns the affected track, or null, in which case nothing is broadcast.
		MediaTrack mutedTrack = trackRegistry.mute(neededTrack.getId(), neededTrack, mute);
			
		if(mutedTrack != null) {
			String nickname = "";
			// The owner is found by comparing each member's session id with the track's owner pin.
			for (Participant session : sessions) {
				if(session.getSessionId().equals(mutedTrack.getOwnerPin())) {
					nickname = session.getNickname();
					break;
				}
			}
			
			// Sent to every member, including the one who muted.
			broadcast(new MuteTracksEvent(mutedTrack, nickname, roomName));
		}
	}

	@Override
	public synchronized void evict(String sessionId) {
		// The EvictedEvent is broadcast before removal, so the evicted participant receives it
		// too; unlike evictAll, its session is not closed here.
		Participant evicted = null;
		for (Participant session : sessions) {
			if(session.getSessionId().equals(sessionId)) {
				evicted = session;
				break;
			}
		}
		
		if(evicted != null) {
			broadcast(new EvictedEvent(evicted.getNickname(), roomName));
			sessions.remove(evicted);
		}
	}

	@Override
	public synchronized void evictAll() {
		// Each member is removed only after its own broadcast, so with members A, B and C in
		// iteration order, A gets one EvictedEvent, B two and C three, each counting its own;
		// every session is then closed.
		for (Iterator<Participant> i = sessions.iterator(); i.hasNext();) {
			Participant s = i.next();
			broadcast(new EvictedEvent(s.getNickname(), roomName));
			i.remove();
			s.close();
		}
	}

	@Override
	public void relayDataMessage(Participant sender, DataChannelMessage m) {
		// Recipients are excluded by nickname rather than session id; the payload is the encoded
		// message tagged with the sender's nickname.
		broadcastDataExcept(new MessageEvent(new Message(sender.getNickname(), m.encode()), roomName),
			sender.getNickname());
		// Only the last part of a message is acknowledged, back to the sender on its data channel
		// with the message id.
		if(m.isLast())
			sender.getDataChannel().send(new ACKEvent(roomName, m.getId()));
	}
	
	@Override
	public boolean sendControlMessage(Participant sender, ControlMessage msg) {
		// A broadcast always reports true because broadcastDataExcept does; a direct message
		// returns false when no member has the target nickname or the send throws.
		if(msg.getBroadcast()) {
			return broadcastDataExcept(new ControlMessageEvent(msg, this.roomName), sender.getNickname());
		} else {
			Participant receiver = null;
			for (Participant session : sessions) {
				if(session.getNickname().equals(msg.getTo())) {
					receiver = session;
					break;
				}
			}
			
			if(receiver == null) {
				logger.warn("Failed to find session of control message recipient " + msg.getTo());
				return false;
			} else {
				return trySendTo(new ControlMessageEvent(msg, this.roomName), receiver);
			}
		}
	}

	@Override
	public SfuContext getContext() {
		return context;
	}
	
	@Override
	public RoomStats getStats() {
		// For each member, the tracks it publishes (the registry entry under its session id) are
		// reported as outgoing and removed from the list getTracks returned; the rest, minus
		// inactive ones, are reported as incoming with a statistics snapshot keyed by track id.
		Map<String, List<MediaTrack>> relayedTracks = trackRegistry.getTracksByPin();
		List<ParticipantStats> pStats = new ArrayList<>(sessions.size());
		for (Participant session : sessions) {
			ParticipantStats ps = new ParticipantStats(session.getNickname(), new ArrayList<>(), new HashMap<>());
			pStats.add(ps);
			List<MediaTrack> incomingTracks = session.getTracks();
			
			List<MediaTrack> outgoingTracks = relayedTracks.get(session.getSessionId());
			if(outgoingTracks != null)
				for (MediaTrack outgoingTrack : outgoingTracks) {
					incomingTracks.remove(outgoingTrack);
					ps.getOutgoingTracks().add(StatUtils.trackForStats(outgoingTrack));
				}
			
			if(incomingTracks != null)
				for (MediaTrack incomingTrack : incomingTracks) {
					if(!MediaDirection.inactive.equals(incomingTrack.getDirection())) {
						ps.getIncomingTracks().put(incomingTrack.getId(), incomingTrack.getStatistics().snapshot());
					}
				}
		}
		return new RoomStats(pStats);
	}

	@Override
	public String getName() {
		return roomName;
	}

	@Override
	public String getPin() {
		return pin;
	}

	@Override
	public Boolean isEmpty() {
		return sessions.isEmpty();
	}

	@Override
	public int getSessionCount() {
		return sessions.size();
	}
	
	@Override
	public Participant findSession(String nickname) {
		// Returns the first member whose nickname matches exactly, or null; a null argument
		// throws.
		for (Participant session : sessions) {
			if(nickname.equals(session.getNickname()))
				return session;
		}
		return null;
	}

	@Override
	public TrackRegistry getTrackRegistry() {
		return trackRegistry;
	}
	
	/**
	 * Sends to every member over the event channel; a failed send is logged and the rest still get
	 * the event.
	 */
	private void broadcast(AbstractRoomEvent message) {
		for(Participant s : sessions) {
			try {
				s.getEventChannel().send(message);
			} catch (Exception e) {
				logger.warn("Failed to send event " + message.getType() + " to " + s.getSessionId());
			}
		}
	}
	
	/**
	 * Unlike trySendTo, exceptions reach the caller; for example, a failed send in announceJoined
	 * stops it before the participant is added to sessions.
	 */
	private void sendTo(AbstractRoomEvent message, Participant session) {
		session.getEventChannel().send(message);
	}
	
	private boolean trySendTo(AbstractRoomEvent message, Participant session) {
		try {
			session.getEventChannel().send(message);
			return true;
		} catch (Exception e) {
			logger.warn("Failed to send event " + message.getType() + " to " + session.getSessionId());
			return false;
		}
	}
	
	/**
	 * Skips members by nickname, and logs the stack trace only when debug logging is on.
	 */
	private void broadcastExcept(AbstractRoomEvent message, String sender) {
		for(Participant s : sessions) {
			if(s.getNickname().equals(sender))
				continue;
			try {
				s.getEventChannel().send(message);
			} catch (Exception e) {
				logger.warn("Failed to send event " + message.getType() + " to " + s.getSessionId());
				if(logger.isDebugEnabled()) {
					logger.debug("Trace", e);
				}
			}
		}
	}
	
	/**
	 * Same exclusion as broadcastExcept, but over data channels; failures are logged and the
	 * result is always true.
	 */
	private boolean broadcastDataExcept(AbstractRoomEvent message, String sender) {
		
		for(Participant s : sessions) {
			if(s.getNickname().equals(sender))
				continue;
			try {
				s.getDataChannel().send(message);
			} catch (Exception e) {
				logger.warn("Failed to send event " + message.getType() + " to " + s.getSessionId());
			}
		}
		return true;
	}
	
	private boolean isNicknameFree(String nickname) {
		// The comparison is exact and case-sensitive, and a null nickname throws.
		for(Participant s : sessions) {
			if(nickname.equals(s.getNickname()))
				return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("Room{");
		b.append("sessions=").append(sessions.size());
		b.append(", name='").append(this.roomName).append('\'');
		b.append(", pin='").append(this.pin).append('\'');
		b.append('}');
		return b.toString();
	}

}
