/*
 * Builds an OutCastExtension from the member attribute of the start tag. It then reads forward
 * until the END_TAG at initialDepth, the element's own closing tag, so nested content is consumed
 * and ignored. Other end tags fall through to the default break.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OutCastExtensionProvider extends ExtensionElementProvider<OutCastExtension> {

    @Override
    public final OutCastExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        OutCastExtension extension = new OutCastExtension();
        extension.setMember(parser.getAttributeValue("", "member"));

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
