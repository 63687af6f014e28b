/*
 * Produces random ids: a UUID with its dashes removed, 32 hex characters.
 */
package com.quavenia.im.util;

import java.util.UUID;

public class IDGenerator {

	/** A unique id; it serves as the stanza id and the message's key. */
	public static String createMessageId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
