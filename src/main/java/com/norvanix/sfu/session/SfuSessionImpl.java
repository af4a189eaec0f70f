/*
 * Keeps one participant's side of an SFU offer/answer exchange: it builds local SDP from its track
 * list, parses remote SDP into tracks, and moves a Negotiation state through changeState, which
 * reports each change to SessionListener callbacks. States run from NEW or STABLE to OFFER_CREATED
 * and then ANSWER_RECEIVED, or to OFFER_RECEIVED and then ANSWER_CREATED. Reaching either answer
 * state connects the media client with ICE data from the first remote media section, and its
 * connected callback moves the session to STABLE. STABLE wakes threads that addTracks and
 * removeTracks hold back during an exchange. close moves to DISPOSED, after which checkTransition
 * refuses every transition.
 */
package com.norvanix.sfu.session;

import com.norvanix.crypto.CryptoKeys;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.StreamMode;
import com.norvanix.media.sdp.Direction;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.api.exception.ServerException;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.session.track.MediaDescriptionFactory;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.sfu.session.sdp.MediaSection;
import com.norvanix.sfu.session.sdp.RemoteSdpParser;
import com.norvanix.sfu.session.sdp.SdpNegotiator;
import com.norvanix.sfu.session.sdp.SessionDescription2;
import com.norvanix.sfu.session.sdp.SsrcRegistry;
import com.norvanix.sfu.session.datachannel.DataChannel;
import com.norvanix.sfu.session.datachannel.RelayDataChannel;
import com.norvanix.sfu.session.exception.PeerConnectionException;
import com.norvanix.sfu.session.media.impl.MediaEndpoint;
import com.norvanix.sfu.session.media.MediaClient2;
import com.norvanix.sfu.session.media.MediaClientListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFU session implementation
 */
public class SfuSessionImpl implements Participant {
	private final Logger LOG = LoggerFactory.getLogger(SfuSessionImpl.class);
	private final Logger logger;
	private final SfuContext factory;
	/**
	 * Monitor for listener add, remove and iteration, and the object awaitStable waits on;
	 * reaching STABLE or DISPOSED calls notifyAll on it.
	 */
	private final Object lock = new Object();
	private final String id;
	/**
	 * Receives the SSRCs of parsed remote offers, and addTracks draws each new local SSRC from it.
	 */
	private final SsrcRegistry ssrcRegistry = new SsrcRegistry();
	private String name;
	private String tag;

	private final Set<SessionListener> listeners;

	private final CodecFactory codecs;

	/**
	 * Starts at NEW and is changed only through changeState.
	 */
	private Negotiation state;
	private MediaClient2 mediaClient;
	// tracks, corresponding to current session; copy-on-write, since offers iterate them on the
	// media thread while application threads add tracks
	private List<MediaTrack> tracks;
	private String sdp;
	private String remoteSdp;
	private Endpoint remoteEndpoint;
	private Endpoint localEndpoint;

	/**
	 * Read when STABLE is reached: if set, it is cleared and a new offer is created instead of
	 * calling onStable on listeners.
	 */
	private boolean renegotiate = false;
	private SessionDescription2 description = null;
	/**
	 * Payload of the last offer or answer built; createOffer flags it as an offer.
	 */
	private SessionDescription2.SdpPayload payload;

	private RemoteSdpParser remoteSdpParser = null;
	private volatile String userId;
	private volatile EventChannel eventChannel;
	private volatile DataChannel dataChannel;

	public SfuSessionImpl(SfuContext factory) throws ServerException, IOException {
		logger = factory.getLogger(SfuSessionImpl.class);
		this.factory = factory;
		// Random UUID, also handed to the media client, the remote SDP parser and new tracks as
		// their session id.
		id = UUID.randomUUID().toString();
		state = Negotiation.NEW;

		mediaClient = new MediaEndpoint(id, new MockMediaClient(id), new MediaClientListener() {
			@Override
			public boolean onConnected(CryptoKeys keys) {
				// The state changes before onStableState, so an offer created there passes
				// checkTransition from STABLE.
				changeState(Negotiation.STABLE);
				onStableState();
				return true;
			}

			@Override
			public void onClosed() {

			}

			@Override
			public void onRemoteEndpoint(Endpoint endpoint) {
				// Kept for getRemoteEndpoint.
				remoteEndpoint = endpoint;
			}
		}, factory);

		listeners = ConcurrentHashMap.newKeySet();
		// One codec set shared by offer and answer building and by remote SDP parsing.
		codecs = CodecFactory.create("", true, StreamMode.SFU);

		tracks = new CopyOnWriteArrayList<MediaTrack>();
		
		logger.info("Created SFU session " + getId());
	}

	public SfuSessionImpl(Endpoint endpoint, String name, SfuContext factory) throws ServerException, IOException {
		this(factory);
		
		// Set after the base constructor, so its creation log line runs before name and endpoint
		// exist.
		this.localEndpoint = endpoint;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Negotiation getState() {
		return state;
	}

	@Override
	public void createOffer() throws PeerConnectionException, SdpException, IOException {
		logger.info("Create offer, state " + getState());

		for (MediaTrack track : tracks) {
			logger.info("Create offer track " + track);
		}

		// Check the transition to the OFFER_CREATED state
		checkTransition(Negotiation.OFFER_CREATED);

		// checkTransition runs first, so a refused state leaves payload, description and sdp as
		// they were.
		payload = SdpNegotiator.createPayload(getTracks(), mediaClient, false, SessionDescription2.Direction.IN,
				null, codecs);

		payload.offer = true;

		description = new SessionDescription2();
		sdp = description.build(payload).toString();
		SdpNegotiator.assignOfferTracks(payload, tracks);

		// The state changes only after sdp is set, so listeners told OFFER_CREATED can already
		// read it through getLocalSdp.
		logger.info("Offer created:\n" + sdp);

		// Notify listeners for the sdp
		changeState(Negotiation.OFFER_CREATED);
	}

	@Override
	public void createAnswer() throws SdpException, IOException, PeerConnectionException {
		logger.info("Create answer, state " + getState());

		// Check the transition to the ANSWER_CREATED state
		checkTransition(Negotiation.ANSWER_CREATED);

		// Needs a prior setRemoteSdp: ANSWER_CREATED makes changeState connect using
		// remoteSdpParser's first media section, so that parser must exist and hold at least one
		// section.
		payload = SdpNegotiator.createPayload(getTracks(), mediaClient, false, SessionDescription2.Direction.IN,
				null, codecs);

		description = new SessionDescription2();
		sdp = description.build(payload).toString();
		SdpNegotiator.assignAnswerTracks(payload, getTracks());

		logger.info("Answer created:\n" + sdp);

		// Notify listeners for the sdp
		changeState(Negotiation.ANSWER_CREATED);
	}

	@Override
	public List<MediaTrack> addTracks(List<MediaTrack> newTracks, boolean renegotiate) {
		// During an offer/answer exchange the caller blocks until changeState reaches STABLE or the
		// session is disposed (both notifyAll).
		awaitStable();
		
		// Stays null when newTracks is null, and the caller then gets null back.
		List<MediaTrack> addedTracks = null;
		
		if (newTracks != null) {
			logger.info("Add tracks, size " + newTracks.size());
			addedTracks = new ArrayList<>(newTracks.size());
		
			for (MediaTrack mediaTrack : newTracks) {
				MediaTrack recycledTrack = findReusableTrack(mediaTrack.getKind());
				if (recycledTrack != null) {
					recycledTrack.recycle();
					logger.info("Reusing track " + recycledTrack + " tracks size " + tracks.size());
					MediaDescriptionFactory.copy(mediaTrack, recycledTrack);
					recycledTrack.setDirection(SdpNegotiator.invertDirection(recycledTrack.getDirection()));
					
					if (mediaTrack.isSimulcast()) {
						recycledTrack.setSimulcast(true);
						recycledTrack.setSimulcastLayers(mediaTrack.getSimulcastLayers());
					}

					addedTracks.add(recycledTrack);
				} else {
					// A new track is built from the incoming one, tagged with this session's id
					// and a fresh SSRC, with msLabel cleared and its direction passed through
					// SdpNegotiator.invertDirection.
					MediaTrack track = MediaDescriptionFactory.create(mediaTrack);
					track.setSessionId(getId());
					track.setSsrc(ssrcRegistry.nextSsrc());
					track.setMsLabel(null);
					track.setDirection(SdpNegotiator.invertDirection(track.getDirection()));
					
					// Simulcast flag and layers are copied only from a simulcast source; otherwise
					// whatever MediaDescriptionFactory.create set is kept.
					if (mediaTrack.isSimulcast()) {
						track.setSimulcast(true);
						track.setSimulcastLayers(mediaTrack.getSimulcastLayers());
					}

					addedTracks.add(track);
					// Appended to the copy-on-write list, so an offer iterating it at the same
					// time works on a snapshot without this track.
					tracks.add(track);

					logger.info("Add track " + track + " tracks size " + tracks.size());
				}
			}
		}

		// onNegotiationNeeded carries the current, unchanged state and fires only when the caller
		// asks and the renegotiate field is false.
		if (renegotiate && !this.renegotiate) {
			notifyNegotiationNeeded(state);
		}

		return addedTracks;
	}

	/**
	 * Waits while an offer/answer exchange is under way; the state is checked under the lock that
	 * its change notifies, so no wake-up is lost.
	 */
	private void awaitStable() {
		synchronized (lock) {
			// Exits once the state is NEW, STABLE or DISPOSED; on interrupt it logs and returns,
			// so the caller proceeds whatever the state.
			while (!getState().equals(Negotiation.NEW) && !getState().equals(Negotiation.STABLE)
					&& !getState().equals(Negotiation.DISPOSED)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					logger.error("Wait failed", e);
					return;
				}
			}
		}
	}

	// Track reuse is disabled, a new track is always created
	private MediaTrack findReusableTrack(TrackKind kind) {
		return null;
	}

	@Override
	public List<MediaTrack> removeTracks(List<MediaTrack> removeTracks) {
		awaitStable();
		
		// Matching is by track id; matched tracks are disposed but stay in the tracks list, so the
		// logged count of tracks left still includes them.
		List<MediaTrack> removedTracks = new ArrayList<>(removeTracks.size());
		for (MediaTrack removeTrack : removeTracks) {
			for (MediaTrack track : tracks) {
				// dispose only
				if (removeTrack.getId().equals(track.getId())) {
					track.dispose();
					removedTracks.add(track);					
				}
			}
		}

		logger.info("remove tracks size " + removeTracks.size() + " tracks left " + tracks.size() + " tracks removed " + removedTracks.size());

		// Listeners are told only when at least one id matched, again with the current state.
		if (!removedTracks.isEmpty()) {
			notifyNegotiationNeeded(state);
		}

		return removedTracks;
	}

	@Override
	public void setRemoteSdp(String sdp) throws SdpException, ParseException, PeerConnectionException {
		logger.info(id + " setRemoteSdp:\n" + sdp);
		// From NEW or STABLE the remote SDP counts as an offer, otherwise as an answer. E.g. after
		// createOffer (OFFER_CREATED) it becomes ANSWER_RECEIVED, which checkTransition allows;
		// after an earlier remote offer (OFFER_RECEIVED) it is refused, since only ANSWER_CREATED
		// may follow.
		Negotiation newState = (state.equals(Negotiation.NEW) || state.equals(Negotiation.STABLE))
			? Negotiation.OFFER_RECEIVED : Negotiation.ANSWER_RECEIVED;
		checkTransition(newState);

		if (newState.equals(Negotiation.OFFER_RECEIVED)) {
			this.remoteSdp = sdp;

			// create parser
			remoteSdpParser = new RemoteSdpParser(sdp, codecs, getId());
			// parse must run before getMediaSections is read below.
			remoteSdpParser.parse();
			
			// Add SSRC to media registry
			for (MediaSection section : remoteSdpParser.getMediaSections()) {
				ssrcRegistry.register(section.getSsrcs());
			}
			
			List<MediaTrack> remoteTracks = MediaDescriptionFactory.createTracks(remoteSdpParser);

			// On the first offer every parsed track is kept and listeners get all of them except
			// APPLICATION tracks; later offers are merged by mid.
			if (tracks.isEmpty()) {
				tracks.addAll(remoteTracks);

				// Fire track addition
				notifyAddRemoteTracks(getNonApplicationTracks());				
			} else {
				List<MediaTrack> newRemoteTracks = new ArrayList<>(remoteTracks);
				List<MediaTrack> disposedLocalTracks = new ArrayList<>();

				// Remote tracks whose mid matches a local track are dropped, leaving only unseen
				// mids. E.g. local mids 0 and 1 with remote mids 0, 1 and 2 leave only mid 2 to
				// add.
				for (Iterator<MediaTrack> iterator=newRemoteTracks.iterator();iterator.hasNext();) {
					MediaTrack remoteTrack = iterator.next();
					for (MediaTrack localTrack : getTracks()) {
						if (remoteTrack.getMid().equals(localTrack.getMid())) {
							iterator.remove();
	
							// Check direction change
							if (!remoteTrack.getDirection().equals(localTrack.getDirection())) {
								// A matched remote track that turned inactive disposes the local
								// track, which is reported later through onRemoveRemoteTracks;
								// other direction changes are only logged.
								if (remoteTrack.getDirection().equals(Direction.inactive)) {
									// Dispose the local track
									localTrack.dispose();
									disposedLocalTracks.add(localTrack);
								} else { 
									// TODO: Handle state change
									logger.error("Remote/local states mismatch", new Exception("Remote/local states mismatch"));
								}
							}
						}
					}
				}
	
				logger.info("Received new tracks " + newRemoteTracks.size());
	
				for (MediaTrack track : newRemoteTracks) {
					// Add new tracks
					tracks.add(track);
				}
				
				// Fire track addition
				notifyAddRemoteTracks(newRemoteTracks);
				// Removals are reported after additions, and additions fire even when the new list
				// is empty.
				if (!disposedLocalTracks.isEmpty()) {
					notifyRemoveRemoteTracks(disposedLocalTracks);
				}
			}

			changeState(newState);
		} else {
			// An answer only replaces the parser and leaves tracks as they are; changeState to
			// ANSWER_RECEIVED then connects the media client from its first media section.
			this.remoteSdp = sdp;
			remoteSdpParser = new RemoteSdpParser(sdp, codecs, getId());
			remoteSdpParser.parse();
			
			changeState(newState);
		}
	}

	@Override
	public String getLocalSdp() {
		return sdp;
	}

	@Override
	public String getRemoteSdp() {
		return remoteSdp;
	}

	@Override
	public List<MediaTrack> getTracks() {
		// Returns a copy, so callers may change it without touching the session's list.
		return new ArrayList<MediaTrack>(tracks);
	}

	@Override
	public List<MediaTrack> getNonApplicationTracks() {
		// Keeps every track whose kind is not APPLICATION, in list order.
		ArrayList<MediaTrack> nonApps = new ArrayList<>(tracks.size());
		for (MediaTrack track : tracks) {
			if (!track.getKind().equals(TrackKind.APPLICATION)) {
				nonApps.add(track);
			}
		}
		return nonApps;
	}

	@Override
	public List<MediaTrack> getPendingTracks() {
		return getTracks();
	}

	@Override
	public List<MediaTrack> getRetiredTracks() {
		return null;
	}

	@Override
	public Endpoint getLocalEndpoint() {
		return localEndpoint;
	}

	@Override
	public Endpoint getRemoteEndpoint() {
		return remoteEndpoint;
	}

	@Override
	public void close() {
		logger.info("Close");
		// The media client is closed before DISPOSED is set; that change fires onClose and wakes
		// threads in awaitStable.
		if (mediaClient != null) {
			mediaClient.close();
		}
		changeState(Negotiation.DISPOSED);
	}

	@Override
	public void addListener(SessionListener listener) {
		// Taken under lock so the set does not change while a notify method is iterating it.
		synchronized (lock) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(SessionListener listener) {
		synchronized (lock) {
			listeners.remove(listener);
		}
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public EventChannel getEventChannel() {
		return eventChannel;
	}

	@Override
	public DataChannel getDataChannel() {
		return dataChannel;
	}

	/**
	 * Sets the channel of the participant's client; its data channel relays over it.
	 */
	public void setEventChannel(EventChannel eventChannel) {
		this.eventChannel = eventChannel;
		// Each call wraps a new RelayDataChannel around the given channel, replacing the previous
		// one.
		this.dataChannel = new RelayDataChannel(eventChannel);
	}

	private void changeState(Negotiation newState) {
		// Setting the current state again does nothing, so a second close fires no second onClose.
		if (!state.equals(newState)) {
			logger.info("Change state " + state + " ==> " + newState);
			state = newState;

			// NEW, the offer states and the answer states fire onNegotiationNeeded; DISPOSED fires
			// onClose; STABLE fires neither, onStable comes from onStableState.
			if (state.equals(Negotiation.STABLE) || state.equals(Negotiation.DISPOSED)) {
				if (state.equals(Negotiation.DISPOSED)) {
					// Notify listeners for end
					notifyClosed();
				}
			} else {
				// Notify listeners for negotiation
				notifyNegotiationNeeded(newState);
			}

			// Runs after the listeners are told, and uses only the first remote media section's
			// candidates, ice-ufrag and ice-pwd.
			if (newState.equals(Negotiation.ANSWER_RECEIVED) || newState.equals(Negotiation.ANSWER_CREATED)) {
				// connect remote session using the first remote media section
				mediaClient.connect(remoteSdpParser.getMediaSections().get(0).getCandidates(),
						remoteSdpParser.getMediaSections().get(0).getAttribute("ice-ufrag"),
						remoteSdpParser.getMediaSections().get(0).getAttribute("ice-pwd"),
						getTracks());
			} else if (newState.equals(Negotiation.STABLE)) {
				// Wakes every thread blocked in addTracks or removeTracks.
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * NEW and STABLE allow any target, OFFER_CREATED allows only ANSWER_RECEIVED, OFFER_RECEIVED
	 * only ANSWER_CREATED, both answer states only STABLE, and DISPOSED nothing; a refusal throws
	 * PeerConnectionException.
	 */
	private void checkTransition(Negotiation newState) throws PeerConnectionException {
		switch (state) {
		case NEW:
			// can transition to any state
			break;
		case STABLE:
			break;
		case OFFER_CREATED:
			if (!newState.equals(Negotiation.ANSWER_RECEIVED)) {
				throw new PeerConnectionException("Broken state " + state + " => " + newState);
			}
			break;
		case OFFER_RECEIVED:
			if (!newState.equals(Negotiation.ANSWER_CREATED)) {
				throw new PeerConnectionException("Broken state " + state + " => " + newState);
			}
			break;
		case DISPOSED:
			throw new PeerConnectionException("Broken state " + state + " => " + newState);
		case ANSWER_CREATED: 
		case ANSWER_RECEIVED: 
			if (!newState.equals(Negotiation.STABLE)) {
				throw new PeerConnectionException("Broken state " + state + " => " + newState);
			}
			break;
		}
	}

	/**
	 * iter.remove works during iteration because the set comes from ConcurrentHashMap.newKeySet;
	 * holding lock keeps addListener and removeListener waiting until the loop ends.
	 */
	private void notifyAddRemoteTracks(List<MediaTrack> remoteTracks) {
		synchronized (lock) {
			for (Iterator<SessionListener> iter=listeners.iterator(); iter.hasNext();) {
				SessionListener listener = iter.next();
	
				listener.onAddRemoteTracks(this, remoteTracks);
				// removes listener if it expects to receive notification only once
				if (listener.isOneTimeListener()) {
					iter.remove();
				}
			}
		}
	}

	private void notifyRemoveRemoteTracks(List<MediaTrack> localTracks) {
		synchronized (lock) {
			for (Iterator<SessionListener> iter=listeners.iterator(); iter.hasNext();) {
				SessionListener listener = iter.next();

				listener.onRemoveRemoteTracks(this, localTracks);
				// removes listener if it expects to receive notification only once
				if (listener.isOneTimeListener()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Besides onClose, the notifyAll here wakes threads blocked in awaitStable once DISPOSED is
	 * set.
	 */
	private void notifyClosed() {
		synchronized (lock) {
			for (Iterator<SessionListener> iter=listeners.iterator(); iter.hasNext();) {
				SessionListener listener = iter.next();
	
				listener.onClose(this);
				// removes listener if it expects to receive notification only once
				if (listener.isOneTimeListener()) {
					iter.remove();
				}
			}
			lock.notifyAll();
		}
	}

	private void notifyNegotiationNeeded(Negotiation newState) {
		synchronized (lock) {
			for (Iterator<SessionListener> iter=listeners.iterator(); iter.hasNext();) {
				SessionListener listener = iter.next();
	
				listener.onNegotiationNeeded(this, newState);
				// removes listener if it expects to receive notification only once
				if (listener.isOneTimeListener()) {
					iter.remove();
				}
			}
		}
	}

	private void onStableState() {
		// An offer created here moves the state out of STABLE again; if that fails the session is
		// closed.
		if (renegotiate) {
			renegotiate = false;
			try {
				createOffer();
			} catch (Exception e) {
				logger.error("Failed to set sdp", e);
				close();
			}
		} else {
			synchronized (lock) {
				try {
					// Any Throwable from a listener is logged and ends the loop, so later
					// listeners in that pass get no onStable.
					for (Iterator<SessionListener> iter=listeners.iterator(); iter.hasNext();) {
						SessionListener listener = iter.next();
						listener.onStable(this);
						// removes listener if it expects to receive notification only once
						if (listener.isOneTimeListener()) {
							iter.remove();
						}
					}
				} catch (Throwable e) {
					logger.error("Exception", e);
				}
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SfuSessionImpl session = (SfuSessionImpl) o;
		// Equality uses id, name and tag, the same fields hashCode hashes, keeping both
		// consistent.
		return (id.equals(session.id)
				&& Objects.equals(name,session.name)
				&& Objects.equals(tag,session.tag));
	}

	@Override
	public int hashCode() {
		return Objects.hash(id,name,tag);
	}

}
