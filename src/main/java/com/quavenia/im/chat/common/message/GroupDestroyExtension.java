/*
 * Serializes an empty "ts" element in the "urn:xmpp:xDestory" namespace whose only content is an
 * optional member attribute. XmlStringBuilder writes that attribute only while member is non-null.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 销毁讨论组的track/ts
 *
 */
public final class GroupDestroyExtension implements ExtensionElement {
	private String member;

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
		xml.optAttribute("member", member);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	@Override
	public final String getNamespace() {
		return "urn:xmpp:xDestory";
	}

}
