/*
 * Parses the nickname-change element into a NicknameChangeExtension, reading the three attributes
 * from the start tag and then skipping ahead to the element's end.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NicknameChangeExtensionProvider extends ExtensionElementProvider<NicknameChangeExtension> {

    @Override
    public final NicknameChangeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        NicknameChangeExtension extension = new NicknameChangeExtension();
        extension.setMember(parser.getAttributeValue("", "member"));
        extension.setOldNickname(parser.getAttributeValue("", "oldNickname"));
        extension.setNewNickname(parser.getAttributeValue("", "newNickname"));

        // Consumes any nested content until the END_TAG at initialDepth, which is this element's
        // closing tag. Any other end tag falls through to the default break.
        while(true) {
            switch(parser.next()) {
            case XmlPullParser.END_TAG:
                if (parser.getDepth() == initialDepth) {
                    return extension;
                }
            default:
                break;
            }
        }
    }
}
