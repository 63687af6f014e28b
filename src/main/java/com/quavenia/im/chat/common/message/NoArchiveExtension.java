/*
 * Outgoing marker element named sp in the urn:xmpp:noarchive namespace, with no attributes or
 * content; toXML writes an empty start tag and its closing tag.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class NoArchiveExtension implements ExtensionElement {

    public static final String NAMESPACE="urn:xmpp:noarchive";
    
    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder sb = new XmlStringBuilder(this);
        sb.rightAngleBracket();
        sb.closeElement(this);
        return sb;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }
}
