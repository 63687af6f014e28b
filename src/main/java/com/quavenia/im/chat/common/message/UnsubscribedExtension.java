/*
 * Represents an empty ts element in the urn:xmpp:xUnSubscribed namespace, with no attributes or
 * content.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class UnsubscribedExtension implements ExtensionElement {

    public UnsubscribedExtension() {
    }

    @Override
    public String getElementName() {
        return "ts";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // rightAngleBracket closes the start tag, so the output is the bare open and close pair.
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:xUnSubscribed";
    }
}
