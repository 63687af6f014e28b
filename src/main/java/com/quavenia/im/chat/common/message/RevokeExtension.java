/*
 * Marks a message revocation with an empty sp element, in the urn:xmpp:revoke namespace, whose
 * messageId attribute names the revoked message. toXML writes that attribute, and the nested
 * provider reads the same attribute back into a new RevokeExtension. The two sides stay in step
 * only while the attribute name matches in both.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RevokeExtension implements ExtensionElement {
	
	private String messageId;

	public RevokeExtension(String messageId) {
		super();
		this.messageId = messageId;
	}
	
	public String getMessageId() {
		return messageId;
	}

	@Override
	public String getElementName() {
		return "sp";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder buf = new XmlStringBuilder(this);
		buf.attribute("messageId", messageId);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:revoke";
	}

	public static final class RevokeExtensionProvider extends ExtensionElementProvider<RevokeExtension> {

		@Override
		public RevokeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			// Only the start tag's attribute is read; a missing messageId gives null.
			String messageId = parser.getAttributeValue("", "messageId");
			return new RevokeExtension(messageId);
		}
	}
}
