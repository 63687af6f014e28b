/*
 * Carries a chat state, such as composing or recording, as an XMPP extension element and reads it
 * back: toXML writes the state as an attribute of an empty sp element in the urn:xmpp:prepare
 * namespace, and the nested Provider rebuilds an instance from that attribute.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;

public final class JXChatStateExtension implements ExtensionElement {

    private final String state;

    public JXChatStateExtension(String state) {
        this.state = state;
    }

    /**
     * Holds the expected state strings; the constructor does not check its argument against them.
     */
    public static class JXChatState {
        public static final String composing = "composing";
        public static final String recording = "recording";
        public static final String gone = "gone";
    }

    public static class Provider extends ExtensionElementProvider<JXChatStateExtension> {

        @Override
        public JXChatStateExtension parse(XmlPullParser parser, int initialDepth) {
            // The empty namespace selects the unqualified attribute; XmlPullParser returns null
            // when it is absent, so state may be null.
            String state = parser.getAttributeValue("", "state");
            return new JXChatStateExtension(state);
        }
    }

    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("state", state);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:prepare";
    }

}
