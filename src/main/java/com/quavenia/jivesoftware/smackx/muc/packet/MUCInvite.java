/*
 * Models the invitation kind in both directions: toXML writes it onto an outgoing message, the
 * nested Provider rebuilds it from incoming XML, and from() reads it back off a parsed message.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The kind of a group invitation, next to the muc#user invite:
 * &lt;sp xmlns='urn:xmpp:mucinvite' type='publicInvite|privateInvite|publicInviteAccept'/&gt;.
 */
public class MUCInvite implements ExtensionElement {
	public static final String ELEMENT = "sp";
	public static final String NAMESPACE = "urn:xmpp:mucinvite";

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The message's invitation kind, or null when it has none. */
	public static MUCInvite from(Message message) {
		// The lookup uses both element and namespace because the sp name alone is ambiguous:
		// SuborgIdExtension also uses sp, under a different namespace.
		return message.getExtension(ELEMENT, NAMESPACE);
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.optAttribute("type", type);
		xml.closeEmptyElement();
		return xml;
	}

	public static class Provider extends ExtensionElementProvider<MUCInvite> {

		@Override
		public MUCInvite parse(XmlPullParser parser, int initialDepth) {
			MUCInvite invite = new MUCInvite();
			// Only the type attribute is read, so a missing attribute leaves the type null, and
			// toXML then writes a bare sp element.
			invite.setType(parser.getAttributeValue("", "type"));
			return invite;
		}
	}
}
