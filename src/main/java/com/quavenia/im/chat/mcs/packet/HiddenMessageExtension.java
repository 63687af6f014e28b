/*
 * Stateless Smack extension that serializes to one empty sp element in the urn:xmpp:hidden
 * namespace.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Marks a message the visitor sends to a session room on joining it, for the server and not for
 * display: an empty sp element in urn:xmpp:hidden.
 */
public class HiddenMessageExtension implements ExtensionElement {

	@Override
	public String getElementName() {
		return "sp";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:hidden";
	}

	@Override
	public XmlStringBuilder toXML() {
		// The builder opens the element with the xmlns from getNamespace; closeEmptyElement ends
		// it with a self-closing tag.
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.closeEmptyElement();
		return xml;
	}
}
