/*
 * Builds a JXConferenceExtension from a conference extension. It reads scalar children for id,
 * call type, caller and single, and gathers repeated p and m children into lists of participants
 * and members. The lists are filled during the loop and attached only after the closing tag at
 * initialDepth is reached, so the extension always receives non-null lists, which are empty when
 * no such children occur.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider that parses the conference packet extension.
 *
 */
public final class ConferenceExtensionProvider extends ExtensionElementProvider<JXConferenceExtension> {

	@Override
	public JXConferenceExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		JXConferenceExtension conference = new JXConferenceExtension();
        boolean done = false;
        // Each repeated child is collected in document order; for example, <m>a</m><m>b</m> yields
        // members [a, b].
        List<String> members = new ArrayList<String>();
        List<String> participants = new ArrayList<String>(); 
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
	            	// p entries go to participants, kept apart from m entries, which go to
	            	// members.
	            	case "p":
	            		String value = parser.nextText();
	            		participants.add(value);
                        break;
                    case "id":
                        String id = parser.nextText();
                        conference.setConferenceId(id);
                        break;
                    case "type":
                        String type = parser.nextText();
                        conference.setCallType(type);
                        break;
                    case "m":
                        String m = parser.nextText();
                        members.add(m);
                        break;
                    case "caller":
                        String caller = parser.nextText();
                        conference.setCaller(caller);
                        break;
                    case "single":
                        String single = parser.nextText();
                        conference.setSingle(single);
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
        // Both lists are handed over once, after the whole element has been read.
        conference.setMembers(members);
        conference.setParticipants(participants);
        return conference;
	}

}
