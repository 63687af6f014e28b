/*
 * Builds a visitor element in the urn:xmpp:visitor namespace for attaching to Smack stanzas,
 * carrying the constructor's data as an extendData attribute. toXML opens the tag, adds that
 * attribute only when the data is present, and closes the element with no content.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class JXMcsVisitorExtension implements ExtensionElement{

    public static final String ELEMENT = "visitor";
    public static final String NAMESPACE = "urn:xmpp:visitor";

    public JXMcsVisitorExtension(String extendData) {
        this.extendData = extendData;
    }

    private String extendData;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // TextUtils.isEmpty is true for both null and "", so either gives a bare <visitor
        // xmlns="urn:xmpp:visitor"></visitor> with no attribute.
        if(!TextUtils.isEmpty(extendData)){
            xml.attribute("extendData", extendData);
        }
        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
