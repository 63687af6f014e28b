/*
 * Callback contract for changes among a room's occupants: each event names the occupant, and
 * removals also carry who acted and the stated reason.
 */
package com.quavenia.im.callback;

import org.jivesoftware.smack.packet.Presence;

/**
 * Changes of other occupants of a room. joined also hands on the occupant's presence.
 * MultiUserChatHelper bridges it to Smack's ParticipantStatusListener.
 */
public interface JXParticipantStatusListener {

	void joined(String participant, Presence presence);

	void left(String participant);

	void kicked(String participant, String actor, String reason);

	void banned(String participant, String actor, String reason);

	void nicknameChanged(String participant, String newNickname);
}
