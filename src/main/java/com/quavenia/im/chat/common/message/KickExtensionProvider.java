/*
 * Builds a KickExtension by reading both member and actor from the start tag, then consuming
 * parser events up to the element's own end tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KickExtensionProvider extends ExtensionElementProvider<KickExtension> {

	@Override
	public final KickExtension parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
		KickExtension extension = new KickExtension();
		// Both attributes must be read before parser.next() moves off the start tag; either one
		// may be null when absent.
		extension.setMember(parser.getAttributeValue("","member"));
		extension.setActor(parser.getAttributeValue("","actor"));
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            switch (eventType) {
            case XmlPullParser.END_TAG:
                // Nested end tags at deeper levels do not end the loop; only the end tag at the
                // starting depth does.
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
