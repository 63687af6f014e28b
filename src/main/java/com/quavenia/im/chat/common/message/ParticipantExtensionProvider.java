/*
 * Parses a participant extension by taking the element's text as the username of a new
 * JXConferencePtcptExtension.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ParticipantExtensionProvider extends ExtensionElementProvider<JXConferencePtcptExtension> {
	private final String elementName = "ptcpt";

	private static JXConferencePtcptExtension parseParticipant(XmlPullParser parser) throws XmlPullParserException,
			IOException, SmackException {
		JXConferencePtcptExtension ptcpt = new JXConferencePtcptExtension();
		// Any exception while reading the text is logged under the conference module and not
		// rethrown, so the caller still gets an extension, just with no username set.
		try {
			String username = parser.nextText();
			ptcpt.setUsername(username);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conference, "ptcpt", "parse", e.getMessage(), e);
		}
		return ptcpt;
	}

	@Override
	public JXConferencePtcptExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		return parseParticipant(parser);
	}
}
