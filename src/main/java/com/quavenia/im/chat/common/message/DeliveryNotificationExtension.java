/*
 * Builds an outgoing Smack extension element named delivery-notification in the jx:message:receipt
 * namespace, with a message id and a status as child elements. Callers fill both through the
 * setters before the stanza is serialized.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class DeliveryNotificationExtension implements ExtensionElement {

    public static final String NAMESPACE = "jx:message:receipt";

    private String messageId;

    private String status;

    @Override
    public final String getElementName() {
        return "delivery-notification";
    }

    /**
     * <delivery-notification>
     *     <id>xxx</id>
     *     <status>delivered</status>
     * </delivery-notification>
     */
    @Override
    public final CharSequence toXML() {
        // optElement skips any child whose value is null, so an unset id or status leaves that
        // child out instead of writing an empty tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("id", messageId);
        xml.optElement("status", status);
        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    public final void setMessageId(String id) {
        this.messageId = id;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
