/*
 * Extends Smack's workgroup session element with an optional type. The Provider reads id and type
 * from the attributes, and toXML writes them back as an empty element.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The session of a workgroup invitation, with the session's chat type:
 * &lt;session xmlns='http://jivesoftware.com/protocol/workgroup' id='...' type='...'/&gt;.
 */
public class SessionID extends org.jivesoftware.smackx.workgroup.packet.SessionID {

	private final String type;

	public SessionID(String sessionID, String type) {
		super(sessionID);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// id is written with attribute while type uses optAttribute, so only a null type is
		// dropped from the output.
		xml.attribute("id", getSessionID());
		xml.optAttribute("type", type);
		xml.closeEmptyElement();
		return xml.toString();
	}

	public static class Provider extends ExtensionElementProvider<SessionID> {

		@Override
		public SessionID parse(XmlPullParser parser, int initialDepth) {
			// An absent type attribute gives null, which toXML then omits.
			return new SessionID(parser.getAttributeValue("", "id"), parser.getAttributeValue("", "type"));
		}
	}
}
