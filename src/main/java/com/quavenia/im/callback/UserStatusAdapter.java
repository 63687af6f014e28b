/*
 * No-op base for the user-status callbacks; a subclass overrides kicked, banned or both, and the
 * rest are dropped.
 */
package com.quavenia.im.callback;

/**
 * A JXUserStatusListener that ignores everything; override what matters.
 */
public class UserStatusAdapter implements JXUserStatusListener {

	@Override
	public void kicked(String roomJid, String actor, String reason) {
	}

	@Override
	public void banned(String roomJid, String actor, String reason) {
	}
}
