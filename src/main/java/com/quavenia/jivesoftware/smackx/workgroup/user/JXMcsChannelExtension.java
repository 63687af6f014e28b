/*
 * Builds a channel element in the urn:xmpp:channel namespace for attaching to Smack stanzas, with
 * the channel number given at construction in its value attribute. toXML opens the tag with its
 * namespace, writes the attribute, then closes the element.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * MCS extension that carries the channel number in its value attribute.
 */
public class JXMcsChannelExtension implements ExtensionElement {

    public static final String ELEMENT = "channel";
    public static final String VALUE = "value";
    public static final String NAMESPACE = "urn:xmpp:channel";

    public JXMcsChannelExtension(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    private String channelNumber;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute(VALUE, channelNumber);
        // The start tag has to be ended before closeElement, so channel "5" gives <channel
        // xmlns="urn:xmpp:channel" value="5"></channel> with no content.
        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
