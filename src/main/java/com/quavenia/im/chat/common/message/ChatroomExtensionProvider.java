/*
 * Parses an incoming chatroom extension into a ChatroomExtension and copies the text of any type
 * child into it. The loop reads events until the end tag at the starting depth, so the parser is
 * left on the element's own closing tag, as Smack providers require.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ChatroomExtensionProvider extends ExtensionElementProvider<ChatroomExtension> {

	@Override
	public ChatroomExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		ChatroomExtension extension = new ChatroomExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "type":
                        // If type appears more than once, the last one wins; start tags of other
                        // children are passed over.
                        extension.setType(parser.nextText());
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
        return extension;
	}

}
