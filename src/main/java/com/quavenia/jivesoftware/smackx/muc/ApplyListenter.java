/*
 * Callback for apply messages, handed the connection, the target room, the sender's address, the
 * apply type, the reason and the whole message.
 */
package com.quavenia.jivesoftware.smackx.muc;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Told of an application to join a group ("apply") or of its refusal ("unapply"), as
 * MultiUserChatHelper dispatches them.
 */
public interface ApplyListenter {

	void applyReceived(XMPPConnection conn, MultiUserChat room, String applyUser, String type, String reason,
			Message message);
}
