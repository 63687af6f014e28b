/*
 * Carries a member's nickname change as an element named ts in the urn:xmpp:xNickname namespace,
 * with the member and the old and new nicknames as attributes. NicknameChangeExtensionProvider
 * fills it from incoming XML, and toXML writes it back.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class NicknameChangeExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:xNickname";

    private String member;

    private String oldNickname;

    private String newNickname;

    public final String getMember() {
        return this.member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    public final String getOldNickname() {
        return this.oldNickname;
    }

    public final void setOldNickname(String oldNickname) {
        this.oldNickname = oldNickname;
    }

    public final String getNewNickname() {
        return this.newNickname;
    }

    public final void setNewNickname(String newNickname) {
        this.newNickname = newNickname;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute omits any attribute whose value is null. The attributes must be written
        // before rightAngleBracket closes the start tag. The element has no children, so it
        // serializes as a start tag followed directly by its closing tag.
        xml.optAttribute("member", this.member);
        xml.optAttribute("oldNickname", this.oldNickname);
        xml.optAttribute("newNickname", this.newNickname);
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }
}
