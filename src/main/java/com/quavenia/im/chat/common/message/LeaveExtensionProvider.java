/*
 * Builds a LeaveExtension by reading the member attribute from the start tag, then consuming
 * events up to the matching end tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LeaveExtensionProvider extends ExtensionElementProvider<LeaveExtension> {

	@Override
	public final LeaveExtension parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
		LeaveExtension extension = new LeaveExtension();
		// This read must happen before parser.next(), while the parser is still on the start tag;
		// an absent attribute yields null.
		extension.setMember(parser.getAttributeValue("","member"));
		boolean done = false;
        while (!done) {
            int eventType = parser.next();
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // Comparing depths skips nested children, so the parser is left on this element's
                // own end tag.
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
