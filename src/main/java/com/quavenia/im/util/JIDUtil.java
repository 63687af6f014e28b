/*
 * Builds and splits the SDK's XMPP addresses: user, group, chat room and session JIDs are joined
 * from an id and a configured domain, and split apart by stripping resource and domain and, for
 * users, an app-key prefix.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;

import org.jxmpp.util.XmppStringUtils;

/**
 * Users are "{appkey}_{user}@{domain}"; groups, chat rooms and customer-service rooms are
 * "{id}@" their own domains.
 */
public class JIDUtil {

	public static String getJidFromUsername(String username) {
		return JXConfigManager.getInstance().prefixAppKey(username) + "@" + JXConfigManager.domain;
	}

	/** The user name without resource, domain and app-key prefix; a plain name stays as it is. */
	public static String getUsernameFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		String local = getPrefixUsernameFromJid(jid);
		// The prefix is stripped only when the local part holds '#': "a#b_alice@host/res" gives
		// "alice", while "bob_smith@host" keeps "bob_smith".
		return local.contains("#") ? getUsernameFromPrefixName(local) : local;
	}

	public static String getPrefixUsernameFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = XmppStringUtils.parseBareJid(jid);
		// A string without '@', such as "room1", comes back whole, so plain ids pass through
		// unchanged.
		return bare.contains("@") ? XmppStringUtils.parseLocalpart(bare) : bare;
	}

	/** "appKey_name" to "name". */
	public static String getUsernameFromPrefixName(String prefixName) {
		if (prefixName == null) {
			return null;
		}
		int index = prefixName.indexOf("_");
		// Splits at the first underscore, so "k_x_y" gives "x_y"; with no underscore the name
		// comes back as given.
		return index >= 0 ? prefixName.substring(index + 1) : prefixName;
	}

	public static String getJidFromGroupId(String groupId) {
		return groupId + "@" + JXConfigManager.groupChatDomain;
	}

	public static String getMUCIdFromJid(String jid) {
		return getPrefixUsernameFromJid(jid);
	}

	public static String getJidFromChatroomId(String chatroomId) {
		return chatroomId + "@" + JXConfigManager.chatRoomDomain;
	}

	public static String getGroupIdFromJid(String jid) {
		return getPrefixUsernameFromJid(jid);
	}

	public static String getSessionId(String roomJid) {
		return getPrefixUsernameFromJid(roomJid);
	}

	public static String getDomainFromJid(String jid) {
		return jid == null ? null : XmppStringUtils.parseDomain(jid);
	}

	public static String getKeyFromJid(String jid) {
		return getUsernameFromJid(jid);
	}
}
