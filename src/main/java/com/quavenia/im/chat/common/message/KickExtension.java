/*
 * Carries two optional attributes, member and actor, on an empty "ts" element in the
 * "urn:xmpp:xKick" namespace. Each attribute is written only when non-null, with member first.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 群踢人track/ts
 *
 */
public final class KickExtension implements ExtensionElement {

	private String member;
	private String actor;

	public final String getMember() {
		return member;
	}

	public final void setMember(String member) {
		this.member = member;
	}

	public final void setActor(String actor) {
		this.actor = actor;
	}

	public final String getActor() {
		return actor;
	}

	@Override
	public final String getElementName() {
		return "ts";
	}

	@Override
	public final CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.optAttribute("member", member);
		xml.optAttribute("actor", actor);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	@Override
	public final String getNamespace() {
		return "urn:xmpp:xKick";
	}

}
