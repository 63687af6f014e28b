/*
 * Reads a conference action extension into a JXConferenceActionExtension, mapping the event, id
 * and username children to its event, conference id and username. Unknown children are ignored,
 * and parsing ends at the end tag whose depth equals initialDepth, so the parser stops on the
 * extension's closing tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider that parses the conference action packet extension.
 *
 */
public final class ConferenceActionExtensionProvider extends ExtensionElementProvider<JXConferenceActionExtension> {

	@Override
	public JXConferenceActionExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		JXConferenceActionExtension action = new JXConferenceActionExtension();
        boolean done = false;
        while (!done) {
            // nextText on a matched child consumes through that child's end tag, so that END_TAG
            // is never returned here and cannot end the loop early.
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
	            	case "event":
	            		String value = parser.nextText();
	            		action.setEvent(value);
                        break;
                    // The id child fills the conference id; a repeated child overwrites the
                    // earlier value.
                    case "id":
                        String id = parser.nextText();
                        action.setConferenceId(id);
                        break;
                    case "username":
                        String username = parser.nextText();
                        action.setUsername(username);
                        break;
                    default:
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
        }
        return action;
	}

}
