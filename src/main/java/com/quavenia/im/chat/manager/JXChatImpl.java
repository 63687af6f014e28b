/*
 * Turns a JXMessage into an XMPP stanza and sends it, either through a one-to-one Chat or through
 * a MultiUserChat room. In both send methods the body is the JSON form built by MessageJsonUtil,
 * and the stanza id is set to the message id so the two share one identifier. getGroupChat finds
 * the room for customer-service messages by way of the conversation manager and McsSessionManager.
 * The send methods add extensions that depend on the robot flag or on the chat type. Send failures
 * are only logged: neither send method throws or reports back to its caller.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ChannelExtension;
import com.quavenia.im.chat.common.message.ChatroomExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

/**
 * Chat实现类(用于消息的发送)
 * 
 */
public class JXChatImpl extends MessageSender {

    /**
     * 获取客服会话对应的群聊
     */
    @Override
    final MultiUserChat getGroupChat(JXMessage message) {
        // Only an outgoing message takes the suborg id from its to field; for a received message
        // the lookup below is made with a null suborg id.
        String suborgId = null;
        if (message.isSend()) {
            suborgId = message.getTo();
        }
        // getCustomerServiceConversation hands back a stored, temporary or newly made
        // conversation, so the chained getSessionId call always has an object to work on.
        String sessionId = JXEntityFactory.getInstance().getConversationManager().getCustomerServiceConversation(suborgId).getSessionId();
        JXLog.d(Module.message, "chat", "getcschat",
                "send message to customer service suborgId = " + suborgId + " , sessionId = " + sessionId);
        return McsSessionManager.getInstance().getRoomChat(sessionId);
    }

    /**
     * 单人单聊消息发送
     */
    @Override
    final void sendToChat(Chat chat, JXMessage jxmessage) {
        String methodName = "sendchatxmpp";
        try {
            boolean isRobot = jxmessage.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
            // The robot flag is read and then removed before the JSON is built below, so it steers
            // how the stanza is routed without appearing in the body.
            jxmessage.getAttributes().remove(JXMessageAttribute.ROBOT.value());

            String to = jxmessage.getTo();
            String content = MessageJsonUtil.getJson(jxmessage, true);
            Message xmppMessage = new Message();
            xmppMessage.setStanzaId(jxmessage.getMessageId());
            xmppMessage.setBody(content);
            xmppMessage.setTo(JIDUtil.getJidFromUsername(to));
            xmppMessage.setType(Message.Type.chat);

            // Robot messages get a RobotExtension, plus the suborg id and the configured channel,
            // each added only when it is non-empty.
            if (isRobot) {
                RobotExtension robotExtension = new RobotExtension();
                xmppMessage.addExtension(robotExtension);

                if (!TextUtils.isEmpty(to)) {
                    SuborgIdExtension suborgIdExtension = new SuborgIdExtension();
                    suborgIdExtension.setSuborgId(to);
                    xmppMessage.addExtension(suborgIdExtension);
                }
                if (!TextUtils.isEmpty(JXConfigManager.getInstance().getChannel())) {
                    ChannelExtension channelExtension = new ChannelExtension(JXConfigManager.getInstance().getChannel());
                    xmppMessage.addExtension(channelExtension);
                }
            }

            // When no Chat is passed in, one is created: toward the robot username for robot
            // messages, otherwise toward the JID derived from the to field.
            if (null == chat) {
                String chatJid = isRobot ? JXChatManager.getInstance().getRobotUsername() : JIDUtil.getJidFromUsername(to);
                chat = JXChatManager.getInstance().createChat(chatJid);
            }
            chat.sendMessage(xmppMessage);
        } catch (Exception e) {
            JXLog.e(Module.message, "chat", methodName, "message=" + jxmessage);
            JXLog.e(Module.message, "chat", methodName, e.getMessage(), e);
        }
    }

    /**
     * 群聊-接待群消息发送
     */
    @Override
    final void sendToGroup(MultiUserChat muc, JXMessage jxmessage) {
        String methodName = "sendmucxmpp";
        try {
            String content = MessageJsonUtil.getJson(jxmessage, true);
            Message xmppMessage = new Message();
            xmppMessage.setStanzaId(jxmessage.getMessageId());
            xmppMessage.setBody(content);
            // Every handled case sets type groupchat and the room address. CUSTOMER_SERVICE also
            // adds the suborg id, and CHATROOM adds a ChatroomExtension. Any other chat type, such
            // as SINGLE_CHAT, builds the stanza but sends nothing.
            switch (jxmessage.getChatType()) {
                case CUSTOMER_SERVICE: {
                    String to = jxmessage.getTo();
                    if (!TextUtils.isEmpty(to)) {
                        SuborgIdExtension suborgIdExtension = new SuborgIdExtension();
                        suborgIdExtension.setSuborgId(to);
                        xmppMessage.addExtension(suborgIdExtension);
                    }
                    xmppMessage.setType(Message.Type.groupchat);
                    xmppMessage.setTo(muc.getRoom());
                    muc.sendMessage(xmppMessage);
                    break;
                }
                case GROUP_CHAT: {
                    xmppMessage.setType(Message.Type.groupchat);
                    xmppMessage.setTo(muc.getRoom());
                    muc.sendMessage(xmppMessage);
                    break;
                }
                case CHATROOM: {
                    xmppMessage.setType(Message.Type.groupchat);
                    xmppMessage.setTo(muc.getRoom());
                    ChatroomExtension ext = new ChatroomExtension();
                    xmppMessage.addExtension(ext);
                    muc.sendMessage(xmppMessage);
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            JXLog.e(Module.message, "chat", methodName, "message=" + jxmessage);
            JXLog.e(Module.message, "chat", methodName, e.getMessage(), e);
        }

    }
}
