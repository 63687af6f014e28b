/*
 * Forwards message stanzas of type error to the callback given at construction, passing the stanza
 * id and the XMPPError. Non-message stanzas are logged and ignored. Messages of any other type are
 * ignored without logging.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 消息异常处理
 *
 */
public final class MessageErrorListener implements StanzaListener{

	private final String logTag = "msgerrorlst";
	protected JXChatManager chatManager;
	protected JXChatManager.MessageCallback errorCallback;

	public MessageErrorListener(JXChatManager chatManager, JXChatManager.MessageCallback callback) {
		this.chatManager = chatManager;
		this.errorCallback = callback;
	}

	@Override
	public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
		// Only Message stanzas can be checked for the error type, so every other stanza kind stops
		// here.
		if (!(packet instanceof Message)){
			JXLog.w(Module.message, logTag, "process", "packet is not message");
    		return;
		}
		Message message = (Message)packet;		
		if (Type.error == message.getType()){
			String messageId = message.getStanzaId();
			XMPPError error = message.getError();
			// The full error element is logged before the callback runs; a missing stanza id is
			// logged and passed on as null.
			JXLog.w(Module.message, logTag, "process", "message error messageId=" + messageId + "\r\n" + error.toXML());
			errorCallback.onMessageError(messageId, error);
		}		
	}
}
