/*
 * Signals a welcome with an empty sp element in the urn:xmpp:wkg:welcome namespace. The nested
 * provider ignores the element's content and returns a fresh WelcomeExtension, so the parsed
 * result carries nothing beyond its type.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WelcomeExtension implements ExtensionElement {

    public WelcomeExtension() {
    }
    
    @Override
    public String getElementName() {
        return "sp";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:wkg:welcome";
    }
    
	public static final class WelcomeExtensionProvider extends ExtensionElementProvider<WelcomeExtension> {

		@Override
		public WelcomeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			// Returns without advancing the parser or reading any part of the element.
			return new WelcomeExtension();
		}
	}

}
