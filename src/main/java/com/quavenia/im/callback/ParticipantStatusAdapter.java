/*
 * No-op base for the participant callbacks, so a subclass overrides only the events it needs and
 * still satisfies the whole interface.
 */
package com.quavenia.im.callback;

import org.jivesoftware.smack.packet.Presence;

/**
 * A JXParticipantStatusListener that ignores everything; override what matters.
 */
public class ParticipantStatusAdapter implements JXParticipantStatusListener {

	/**
	 * Every body is empty, so an event the subclass does not override is dropped silently.
	 */
	@Override
	public void joined(String participant, Presence presence) {
	}

	@Override
	public void left(String participant) {
	}

	@Override
	public void kicked(String participant, String actor, String reason) {
	}

	@Override
	public void banned(String participant, String actor, String reason) {
	}

	@Override
	public void nicknameChanged(String participant, String newNickname) {
	}
}
