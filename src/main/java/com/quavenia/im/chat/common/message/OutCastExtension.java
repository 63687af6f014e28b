/*
 * Names a member in an element named ts in the urn:xmpp:xOutCast namespace.
 * OutCastExtensionProvider builds it from incoming XML, and toXML writes the member as an optional
 * attribute, omitted when null, on an otherwise empty element.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class OutCastExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:xOutCast";

    private String member;

    public final String getMember() {
        return this.member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("member", this.member);
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }
}
