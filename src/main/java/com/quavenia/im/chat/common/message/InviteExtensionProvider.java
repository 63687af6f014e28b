/*
 * Builds an InviteExtension by reading the member attribute while still on the start tag, then
 * consuming events up to the matching end tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class InviteExtensionProvider extends ExtensionElementProvider<InviteExtension> {

	@Override
	public final InviteExtension parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
		InviteExtension extension = new InviteExtension();
		// Attribute values can only be read while the parser sits on the start tag, so this must
		// happen before parser.next().
		extension.setMember(parser.getAttributeValue("","member"));
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // The depth comparison lets nested end tags pass, so the loop stops only at the
                // element's own end tag.
                if (parser.getDepth() == depth) {
                    done = true;
                }
                break;
            default:
                break;
            }
        }
		return extension;
	}
}
