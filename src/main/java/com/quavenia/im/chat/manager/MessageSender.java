/*
 * Abstract contract for sending a JXMessage, either to a multi-user group chat resolved from that
 * message or to a one-to-one Smack Chat.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;

public abstract class MessageSender {

    protected final String chatType = "chat";

    abstract void sendToGroup(MultiUserChat muc, JXMessage msg);

    abstract MultiUserChat getGroupChat(JXMessage message);

    abstract void sendToChat(Chat chat, JXMessage msg);

}
