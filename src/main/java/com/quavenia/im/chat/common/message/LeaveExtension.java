/*
 * Holds and serializes the member attribute of an empty "ts" element in the "urn:xmpp:xLeave"
 * namespace; the namespace is what separates it from the other "ts" extensions.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 群离开的track/ts
 *
 */
public final class LeaveExtension implements ExtensionElement {

	private String member;

	public final String getMember() {
		return member;
	}

	public final void setMember(String member) {
		this.member = member;
	}

	@Override
	public final String getElementName() {
		return "ts";
	}

	@Override
	public final CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// A null member gives an opening and closing "ts" tag with no attribute.
		xml.optAttribute("member", member);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	@Override
	public final String getNamespace() {
		return "urn:xmpp:xLeave";
	}
}
