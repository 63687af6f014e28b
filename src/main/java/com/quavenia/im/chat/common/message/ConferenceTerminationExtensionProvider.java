/*
 * Turns a conference termination extension into a JXConferenceTerminationExtension that holds the
 * conference id and a reason. Children other than id and reason are ignored. The loop stops on the
 * closing tag at initialDepth, which leaves the parser where Smack expects it after a provider
 * returns.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider that parses the conference termination packet extension.
 *
 */
public final class ConferenceTerminationExtensionProvider extends ExtensionElementProvider<JXConferenceTerminationExtension> {

	@Override
	public JXConferenceTerminationExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		// A field stays unassigned when its child is absent, so a termination without a reason
		// child comes back with no reason set.
		JXConferenceTerminationExtension termination = new JXConferenceTerminationExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
	            	case "id":
	            		String value = parser.nextText();
	            		termination.setConferenceId(value);
                        break;
	            	// A repeated reason child replaces the previous value.
	            	case "reason":
	            		String reason = parser.nextText();
	            		termination.setReason(reason);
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
        return termination;
	}

}
