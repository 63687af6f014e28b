/*
 * Smack extension carrying one text payload in a leaveword element, with a provider that reads the
 * incoming element back into the same type.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A left word, the text of a leaveword element in jx:mcs:leaveword.
 */
public class LeaveMsgExtension implements ExtensionElement {

	private final String text;

	public LeaveMsgExtension(String text) {
		this.text = text;
	}

	@Override
	public String getElementName() {
		return "leaveword";
	}

	@Override
	public String getNamespace() {
		return "jx:mcs:leaveword";
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// Closes the start tag so the escaped text becomes the element's body; escaping keeps
		// characters such as < or & from breaking the stanza.
		xml.rightAngleBracket();
		xml.escape(text);
		xml.closeElement(this);
		return xml;
	}

	public static class Provider extends ExtensionElementProvider<LeaveMsgExtension> {

		@Override
		public LeaveMsgExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			// nextText reads the element's text and leaves the parser on its end tag; an element
			// holding child elements instead of plain text makes it throw XmlPullParserException.
			return new LeaveMsgExtension(parser.nextText());
		}
	}
}
