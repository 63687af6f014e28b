/*
 * Parses an unsubscribed extension into an empty UnsubscribedExtension without reading anything
 * from it. The loop only skips events until the end tag at initialDepth, so any attributes or
 * children are discarded and the parser finishes on the closing tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UnsubscribedExtensionProvider extends ExtensionElementProvider<UnsubscribedExtension> {

	@Override
	public UnsubscribedExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
			IOException, SmackException {
		UnsubscribedExtension ude = new UnsubscribedExtension();
        boolean done = false;
        while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.END_TAG) {
				if (parser.getDepth() == initialDepth) {
					done = true;
				}
            }
        }
        return ude;
	}
}
