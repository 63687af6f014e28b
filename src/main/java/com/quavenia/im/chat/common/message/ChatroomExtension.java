/*
 * Models a chatroom extension element in the jx:message:chatroom namespace, with a type string
 * that a parser can set and that can be read back. Serializing writes one type child holding the
 * name of the single ChatroomType constant.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class ChatroomExtension implements ExtensionElement {
    public enum ChatroomType {
        chatroom
    }
    
    private String type;

    public ChatroomExtension() {
    }
    
    @Override
    public String getElementName() {
        return "chatroom";
    }
    
    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        // The child text comes from the enum constant, not from the type field.
        buf.optElement("type", ChatroomType.chatroom.name());
        buf.closeElement(getElementName());
        return buf;
    }

    @Override
    public String getNamespace() {
        return "jx:message:chatroom";
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
}
