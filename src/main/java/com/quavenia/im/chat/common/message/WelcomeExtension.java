package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Marker with no data, written as an empty sp element in urn:xmpp:wkg:welcome.
 */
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
    
	public static final class WelcomeExtensionProvider extends ExtensionElementProvider<Element> {

		@Override
		public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			// Nothing is read. Every welcome element yields a new empty instance, and the parser
			// position does not change.
			WelcomeExtension tool = new WelcomeExtension();
			return tool;
		}
	}

}
