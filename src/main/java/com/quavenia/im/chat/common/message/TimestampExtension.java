/*
 * Carries a stamp string as an attribute of an empty ts element in the urn:xmpp:timestamp
 * namespace. toXML builds the markup by hand with a StringBuffer instead of XmlStringBuilder. The
 * nested provider reads the stamp attribute, then advances to the element's end tag before
 * returning.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TimestampExtension implements ExtensionElement {

    private String stamp;

    public TimestampExtension(String ts) {
        this.stamp = ts;
    }

    @Override
    public String getElementName() {
        return "ts";
    }

    @Override
    public CharSequence toXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        buf.append(" stamp=\"");
        // The stamp is appended as given; with stamp 123 the output is <ts
        // xmlns="urn:xmpp:timestamp" stamp="123"></ts>.
        buf.append(this.stamp).append("\">");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:timestamp";
    }

    public static final class TimestampExtensionProvider extends ExtensionElementProvider<TimestampExtension> {

		@Override
		public TimestampExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
				IOException, SmackException {
			String timestamp = parser.getAttributeValue("", "stamp");
	        boolean done = false;
	        // Any content is skipped until the end tag at initialDepth, so the parser finishes on
	        // the closing ts tag.
	        while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getDepth() == initialDepth) {
						done = true;
					}
                }
	        }
	        return new TimestampExtension(timestamp);
		}
    }
}
