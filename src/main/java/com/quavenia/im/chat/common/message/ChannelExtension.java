/*
 * Represents a Smack extension element named channel, in the urn:xmpp:channel namespace, that
 * carries one string as an attribute. The constructor stores the value, and toXML renders it as an
 * attribute of an otherwise empty element.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class ChannelExtension implements ExtensionElement {
    private String value;
//====================================================================================
//                             Constructors
//====================================================================================
    public ChannelExtension(String value) {
        this.value = value;
    }
    
//====================================================================================
//                             Interface : ExtensionElement
//====================================================================================
    @Override
    public String getElementName() {
        return "channel";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // The attribute must be added before rightAngleBracket closes the start tag, or it would
        // land outside the tag.
        buf.attribute("value", value);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:channel";
    }
}
