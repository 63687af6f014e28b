/*
 * Routes incoming XMPP groupchat stanzas. Conference invites, terminations and in-call actions
 * share the "jx:groupchat:conference" namespace and are passed to the call object from
 * JXEntityFactory. Ordinary messages go through a series of filters (own messages, empty bodies,
 * duplicates, empty text), and those that remain are parsed and stored through saveMessage. The
 * conference checks run in a fixed order (invite, then termination, then action), and the first
 * one that matches ends processing. Delayed invites go to delayHandleConferenceInvite, while
 * delayed terminations and actions are only logged.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXGroupChatManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊消息处理类
 *
 */
public final class GroupChatMessageHandler extends MessageListener{

	/**
	 * processMessage logs under this tag; the static invite helpers cannot read an instance field,
	 * so they repeat the same literal.
	 */
	private final String logTag = "groupmsglst";

	/**
	 * The handler keeps no state of its own beyond the log tag; the chat manager is handed to
	 * MessageListener.
	 */
	public GroupChatMessageHandler(JXChatManager chatManager) {
		super(chatManager);
	}

	/**
	 * Returns true on every path, including non-groupchat stanzas, filtered messages and save
	 * failures; exceptions from parsing or saving are caught below, but anything thrown by the
	 * earlier steps leaves the method.
	 */
	@Override
	protected final boolean processMessage(Message message) throws SmackException.NotConnectedException {
			if (Type.groupchat != message.getType()){
				JXLog.w(Module.message, logTag, "process", "message type is not groupchat");
				return true;
			}
			// Runs on every groupchat stanza before any filtering, so it also sees conference
			// signals and messages that are later dropped as own or duplicate.
			LeaveMessageExtension.process(message);
			String from = message.getFrom();
			String messageId = message.getStanzaId();
			// A missing stanza id becomes an empty string for the debug log only; messageId is not
			// used after that log line.
			if (messageId == null){
				messageId = "";
			}
			JXLog.d(Module.message, logTag, "process", "receive group chat(" + from + ") body=" + message.getBody() + ",messgeId=" + messageId);

			// The three conference extensions differ only in element name; whichever is found
			// first decides the path, so a stanza carrying both an invite and a termination is
			// handled as an invite.
			JXConferenceExtension jxConferenceExtension = message.getExtension("participants", "jx:groupchat:conference");
			if (jxConferenceExtension != null){
				//邀请会议消息
				handleConferenceInvite(message,jxConferenceExtension);
				return true;
			}

			JXConferenceTerminationExtension jxConferenceTermination = message.getExtension("termination", "jx:groupchat:conference");
			if (jxConferenceTermination != null){
				//结束会议消息
				String tag = "confterminate";
				// A delayed termination is only logged and onTermination is not called.
				boolean delayed = hasDelayInformation(message);
				if (delayed) {
					JXLog.w(Module.message, logTag, tag, "Conference Termination is delayed");
				}else {
					String groupJid = message.getFrom();
					String sender = null;
					String bodyMsg = message.getBody();
					// Without a body, the sender is the text after the last '/', e.g.
					// "group1@muc/alice" gives "alice". With a body, the sender comes from the
					// JSON that MessageJsonUtil parses and is null if that parse returns null.
					if (bodyMsg == null) {
						sender = groupJid.substring(groupJid.lastIndexOf("/") + 1);
					} else {
						JXMessage conferenceMessage = MessageJsonUtil.parseFromXmpp(message);//会议结束消息内容为json字符串
						sender = conferenceMessage != null ? conferenceMessage.getFrom() : null;
					}

					String groupId = JIDUtil.getGroupIdFromJid(groupJid);
					String conferenceId = jxConferenceTermination.getConferenceId();
					// The conference id may arrive as a JID, and only its username part is passed
					// on; a null id is passed on as null.
					if (conferenceId != null) {
						conferenceId = JIDUtil.getUsernameFromJid(conferenceId);
					}
					JXLog.d(Module.message, logTag, tag, "receive conference termination groupId=" + groupId + ", " + conferenceId);

					String reason = jxConferenceTermination.getReason();
					// The call object is optional; when JXEntityFactory has none, the termination
					// is dropped after logging.
					if (JXEntityFactory.getInstance().getCall() != null) {
						JXEntityFactory.getInstance().getCall().onTermination(sender, groupId, conferenceId, reason);
					}
				}
				return true;
			}

			JXConferenceActionExtension jxConferenceAction = message.getExtension("action", "jx:groupchat:conference");
			if (jxConferenceAction != null){
				//会议中指令消息
				String tag = "confAction";
				// The sender and ids are derived exactly as in the termination branch; a delayed
				// action is only logged.
				boolean delayed = hasDelayInformation(message);
				if (delayed) {
					JXLog.w(Module.message, logTag, tag, "Conference action is delayed");
				}else {
					String groupJid = message.getFrom();
					String sender = null;
					String bodyMsg = message.getBody();
					if (bodyMsg == null) {
						sender = groupJid.substring(groupJid.lastIndexOf("/") + 1);
					} else {
						JXMessage conferenceMessage = MessageJsonUtil.parseFromXmpp(message);
						sender = conferenceMessage != null ? conferenceMessage.getFrom() : null;
					}

					String groupId = JIDUtil.getGroupIdFromJid(groupJid);
					String conferenceId = jxConferenceAction.getConferenceId();
					if (conferenceId != null) {
						conferenceId = JIDUtil.getUsernameFromJid(conferenceId);
					}
					JXLog.d(Module.message, logTag, tag, "receive conference action groupId=" + groupId + ", " + conferenceId);

					if (JXEntityFactory.getInstance().getCall() != null) {
						// The action extension is passed on as is, with the same sender, group id
						// and conference id derivation as for a termination.
						JXEntityFactory.getInstance().getCall().onReceiveAction(sender, groupId, conferenceId, jxConferenceAction);
					}
				}
				return true;
			}

			// Own-message detection differs by kind: chatrooms and customer-service chats compare
			// against the current XMPP username, ordinary groups against this user's nickname in
			// that group.
			boolean isSelf = false;
			boolean isChatroom = JXMessageUtil.isChatroom(message);
			boolean isCs = JXMessageUtil.isCustomerService(from);
			// When the address has no '/', lastIndexOf returns -1 and substring(0) keeps the whole
			// address as the sender.
			String sender = from.substring(from.lastIndexOf("/")+1);

			if (isChatroom || isCs){
				String selfName = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
				// For customer-service chats the resource part is treated as a JID and reduced to
				// its username before the comparison.
				if (isCs && sender != null){
					sender = JIDUtil.getUsernameFromJid(sender);
				}
				if (selfName != null && selfName.equals(sender)){
					isSelf = true;
				} else {
					isSelf = false;
				}
			} else {
				// The nickname lookup is keyed by getMUCIdFromJid, not getGroupIdFromJid as in the
				// conference branches; if no nickname is known, sender.equals(null) is false and
				// the message is kept.
				String groupId = JIDUtil.getMUCIdFromJid(from);
				String nickname = JXGroupChatManager.getInstance().getChatNickname(groupId);
				if (sender != null && sender.equals(nickname)){
					isSelf = true;
				} else {
					isSelf = false;
				}
			}

			// Messages judged to be the user's own are dropped before the duplicate check and
			// before any parsing or saving.
			if (isSelf){
				JXLog.d(Module.message, logTag, "process", "message is from myself " + message.toString());
				return true;
			}

			// TextUtils.isEmpty treats null and "" alike, so the JSON parse below only ever sees a
			// non-empty body.
			if (TextUtils.isEmpty(message.getBody())){
				JXLog.w(Module.message, logTag, "process", "message body is empty");
				return true;
			}

			// Only stanzas that passed the own-message and empty-body filters reach isDuplicate.
			if (isDuplicate(message)){
				JXLog.w(Module.message, logTag, "process", "message is duplicated");
				return true;
			}

			try{
				JXMessage jxMsg = MessageJsonUtil.parseFromXmpp(message);
				if (jxMsg == null){
					JXLog.w(Module.message, logTag, "process", "jxmessage is null");
					return true;
				}
				// Text messages also need non-empty content after parsing, while other types are
				// saved without a content check; the cast relies on TEXT-typed messages being
				// TextMessage instances.
				if (JXMessage.Type.TEXT == jxMsg.getType()){
					TextMessage mTextMsg = (TextMessage)jxMsg;
					String content = mTextMsg.getContent();
					if (TextUtils.isEmpty(content)){
						JXLog.w(Module.message, logTag, "process", "text message content is empty");
						return true;
					}
				}
				// saveMessage receives both the raw stanza and the parsed message.
				saveMessage(message,jxMsg);
			}catch (Exception e) {
				// Any failure while parsing or saving is logged together with the full stanza and
				// then swallowed, so the method still returns true.
				JXLog.e(Module.message, logTag, "process", "save group chat message failed msg=" + message.toString());
				JXLog.e(Module.message, logTag, "process", e.getMessage(), e);
			}
			return true;
	}

	/**
	 * A live invite notifies the call object only when the current user is in the participant list
	 * or that list is empty or absent; the group id comes from the sender's JID, and all
	 * exceptions are logged and swallowed.
	 */
	private static void handleConferenceInvite(Message message, JXConferenceExtension jxConferenceExtension) {
		String tag = "confinvite";
		try {
			String owner = message.getFrom();
			String groupId = JIDUtil.getGroupIdFromJid(owner);
			boolean delayed = hasDelayInformation(message);
			// Delayed invites are handed off completely, and nothing below runs for them.
			if (delayed) {
				JXLog.w(Module.message, "groupmsglst", tag, "Conference Invite is delayed");
				delayHandleConferenceInvite(message,jxConferenceExtension);
				return;
			}
			String conferenceId = jxConferenceExtension.getConferenceId();

			boolean single = false;
			// Boolean.parseBoolean gives true only for "true" in any letter case and false for
			// anything else, including null, so single defaults to false.
			try {
				single = Boolean.parseBoolean(jxConferenceExtension.getSingle());
			} catch (Exception e) {
				JXLog.d(Module.message, "groupmsglst", tag, "throws parse exception,"+jxConferenceExtension.getSingle());
			}
			List<String> members = jxConferenceExtension.getMembers();
			List<String> participants = jxConferenceExtension.getParticipants();
			JXLog.d(Module.message, "groupmsglst", tag, "receive conference invite groupId:" + groupId + ", " + conferenceId +", "+single);

			String me = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
			// An absent participant list is treated as empty, and the check below accepts an empty
			// list as an invite for everyone.
			if (participants == null) {
				JXLog.d(Module.message, "groupmsglst", tag, "participants is empty");
				participants = new ArrayList<>();
			}
			if (participants.contains(me) || participants.isEmpty()) {
				if (members!=null && !members.isEmpty()) {
					// Members not yet listed are appended in order without duplicates, e.g.
					// participants [a, me] and members [me, b] give [a, me, b].
					for(String member:members) {
						if(!participants.contains(member)) {
							participants.add(member);
						}
					}
				}
				String callType = jxConferenceExtension.getCallType();
				String caller = jxConferenceExtension.getCaller();
				// Without a call object, the invite is dropped silently.
				if (JXEntityFactory.getInstance().getCall() != null) {
					JXEntityFactory.getInstance().getCall().onConferenceIncoming(groupId, conferenceId, callType, caller, participants, single);
				}
			}
		} catch (Exception e) {
			JXLog.e(Module.message, "groupmsglst", tag, "receive message=" + message.toString());
			JXLog.e(Module.message, "groupmsglst", tag, e.getMessage(), e);
		}
	}

	/**
	 *	处理带有延时信息的会议邀请，会议已结束时按未接处理
	 */
	private static void delayHandleConferenceInvite(Message message, JXConferenceExtension jxConferenceExtension) {
		// Unlike the live path, this one logs when the current user is not among the participants.
		String tag = "delayConfInvite";
		try {
			String owner = message.getFrom();
			String groupId = JIDUtil.getGroupIdFromJid(owner);
			JXLog.w(Module.message, "groupmsglst", tag, "delayed conference invite groupId=" + groupId);
			String conferenceId = jxConferenceExtension.getConferenceId();

			boolean single = false;
			try {
				single = Boolean.parseBoolean(jxConferenceExtension.getSingle());
			} catch (Exception e) {
				JXLog.d(Module.message, "groupmsglst", tag, "throws parse exception,"+jxConferenceExtension.getSingle());
			}
			List<String> members = jxConferenceExtension.getMembers();
			List<String> participants = jxConferenceExtension.getParticipants();
			JXLog.d(Module.message, "groupmsglst", tag, "receive conference invite groupId:" + groupId + ", " + conferenceId);

			String me = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
			if (participants == null) {
				JXLog.d(Module.message, "groupmsglst", tag, "participants is empty");
				participants = new ArrayList<>();
			}
			if (participants.contains(me) || participants.isEmpty()) {
				String callType = jxConferenceExtension.getCallType();
				String caller = jxConferenceExtension.getCaller();
				if (JXEntityFactory.getInstance().getCall() != null) {
					// isConferenceEnded chooses between onMissed, which receives only the group
					// id, and onConferenceIncoming; members are merged into participants only in
					// the incoming case.
					if (JXEntityFactory.getInstance().getCall().isConferenceEnded(conferenceId)){
						JXLog.d(Module.message, "groupmsglst", tag, "conference has ended onMiss conferenceId="+conferenceId);
						JXEntityFactory.getInstance().getCall().onMissed(groupId);
					}else {
						JXLog.d(Module.message, "groupmsglst", tag, "conference not end incoming conferenceId="+conferenceId);
						if (members!=null && !members.isEmpty()) {
							for(String member:members) {
								if(!participants.contains(member)) {
									participants.add(member);
								}
							}
						}
						JXEntityFactory.getInstance().getCall().onConferenceIncoming(groupId, conferenceId, callType, caller, participants, single);
					}
				}
			} else {
				JXLog.d(Module.message, "groupmsglst", tag, "participants not contains me participants="+participants);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, "groupmsglst", tag, "message="+message);
			JXLog.e(Module.message, "groupmsglst", tag, e.getMessage(), e);
		}
	}


}
