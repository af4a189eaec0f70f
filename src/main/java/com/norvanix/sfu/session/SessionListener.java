/*
 * Callbacks a session fires on track changes, negotiation steps, reaching STABLE and closing.
 */
package com.norvanix.sfu.session;

import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;

public interface SessionListener {
	void onAddRemoteTracks(Participant session, List<MediaTrack> tracks);

	void onRemoveRemoteTracks(Participant session, List<MediaTrack> tracks);

	void onNegotiationNeeded(Participant session, Negotiation state);

	void onStable(Participant session);

	void onClose(Participant session);

	/**
	 * Returning true makes the session drop this listener after the first callback of any kind it
	 * receives.
	 */
	default boolean isOneTimeListener() {
		return false;
	}

}
