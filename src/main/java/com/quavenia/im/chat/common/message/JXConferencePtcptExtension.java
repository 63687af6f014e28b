/*
 * Wraps one username as the text content of an item element in the jx:conference:member namespace,
 * e.g. <item xmlns='jx:conference:member'>u1</item>.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class JXConferencePtcptExtension implements ExtensionElement {

    public static final String NAME = "item";
    public static final String NAMESPACE = "jx:conference:member";
    private String username;

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();

        // The name goes between the opening and closing tags with no child element around it, so
        // rightAngleBracket has to be written first.
        xml.append(username);
        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
