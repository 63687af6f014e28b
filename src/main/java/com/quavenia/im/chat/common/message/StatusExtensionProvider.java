/*
 * Parses a status extension into a DeliveryNotificationExtension, taking its message id from the
 * id child and its status from the status child. The loop walks events until the end tag at
 * initialDepth, so the children may appear in any order and unknown ones are passed over.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StatusExtensionProvider extends ExtensionElementProvider<DeliveryNotificationExtension> {

	@Override
	public DeliveryNotificationExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		DeliveryNotificationExtension dne = new DeliveryNotificationExtension();
		boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "id":
                        dne.setMessageId(parser.nextText());
                        break;
                    case "status":
                        // The status text is stored exactly as read, with no conversion here.
                        dne.setStatus(parser.nextText());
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
        return dne;
	}
}
