/*
 * A stanza whose XML form is a single space character, with no element at all.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.Stanza;

public final class WhitespaceStanza extends Stanza {

	@Override
	public CharSequence toXML() {
		return " ";
	}

}
