/*
 * Carries a text body inside a text element in the jx:agent:leaveMessage namespace, for both
 * sending and receiving. toXML writes the body as escaped element text, and the nested provider
 * reads that text back into a new instance. The static process method hands the extension to
 * ReceiptListener.processPushMessage only when the message itself has no body.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LeaveMessageExtension implements ExtensionElement {
	
	private String body;
	
	public LeaveMessageExtension() {
	}

	public LeaveMessageExtension(String body) {
		super();
		this.body = body;
	}

	@Override
	public String getElementName() {
		return "text";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        // escape replaces XML special characters, so a body of a<b is written as a&lt;b.
        buf.escape(body);
        buf.closeElement(getElementName());
        return buf;
	}

	@Override
	public String getNamespace() {
		return "jx:agent:leaveMessage";
	}

	public String getBody() {
		return body;
	}

	/**
	 * A stanza with no body that carries this extension is a push, raised as a push event.
	 */
	static void process(Message message) {
		// The lookup uses the same name and namespace that getElementName and getNamespace return,
		// so changing either means changing this too.
		LeaveMessageExtension extension = message.getExtension("text", "jx:agent:leaveMessage");
		// TextUtils.isEmpty treats a null body and an empty body alike, so a message whose body is
		// "" still counts as a push.
		if (TextUtils.isEmpty(message.getBody()) && extension != null) {
			ReceiptListener.processPushMessage(extension);
		}
	}

	public static final class LeaveMessageExtensionProvider extends ExtensionElementProvider<LeaveMessageExtension> {
		private static LeaveMessageExtension parseText(XmlPullParser parser) throws XmlPullParserException, IOException {
			String eventType = parser.nextText();
			LeaveMessageExtension le;
			try {
				le = new LeaveMessageExtension(eventType);
			} catch (NumberFormatException ex) {
				le = new LeaveMessageExtension();
				ex.printStackTrace();
			}
			return le;
		}

		@Override
		public LeaveMessageExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			return parseText(parser);
		}
	}

}
