/*
 * Builds a GroupDestroyExtension from a parser positioned on its start tag: the member attribute
 * is read first, and then the parser is advanced past any child content.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GroupDestroyExtensionProvider extends ExtensionElementProvider<GroupDestroyExtension> {

	@Override
	public final GroupDestroyExtension parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
		GroupDestroyExtension extension = new GroupDestroyExtension();
        // The empty namespace selects the unprefixed attribute; a missing attribute yields null,
        // which toXML then omits.
        extension.setMember(parser.getAttributeValue("","member"));
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // Only an end tag back at the starting depth ends the loop, so nested children are
                // skipped and the parser stops on the element's own end tag.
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
