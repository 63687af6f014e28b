/*
 * Callback contract for the local user's own removal from a room, carrying who did it and the
 * stated reason.
 */
package com.quavenia.im.callback;

/**
 * This user was kicked from or banned in a room; roomJid is the bare room JID.
 * MultiUserChatHelper bridges it to Smack's UserStatusListener.
 */
public interface JXUserStatusListener {

	void kicked(String roomJid, String actor, String reason);

	void banned(String roomJid, String actor, String reason);
}
