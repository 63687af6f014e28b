/*
 * Keeps the client's multi-user chat rooms in step with a local group and member store and an
 * in-memory cache, and turns room activity into callbacks for app listeners. The single instance
 * from getInstance does nothing until initConnection registers six handlers for custom extension
 * messages (invite, leave, destroy, kick, outcast, nickname), plus the Smack invitation listener
 * and an apply listener. These handlers update the DAOs and the cache, then call the three
 * listener lists. Public methods create, join, configure, moderate and leave rooms through
 * MultiUserChat or raw stanzas, mirror the results into groupCache and the DAOs, and mostly report
 * failures as JXException. fetchGroupChats reconciles the server's hosted rooms with local records
 * and drops any local group that matches no listed room. release and resetCache take this state
 * down again when the connection ends.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.jivesoftware.smackx.muc.MultiUserChatHelper;
import android.text.TextUtils;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.ParticipantStatusAdapter;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.message.GroupDestroyExtension;
import com.quavenia.im.chat.common.message.InviteExtension;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.KickExtension;
import com.quavenia.im.chat.common.message.LeaveExtension;
import com.quavenia.im.chat.common.message.NicknameChangeExtension;
import com.quavenia.im.chat.common.message.OutCastExtension;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.RequestUtil;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.Affiliate;
import com.quavenia.jivesoftware.smackx.muc.ApplyListenter;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCBlockItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群聊管理，用户群聊的创建、加入、退出等。
 */
public final class JXGroupChatManager {
	
	/**
	 * Log tag for the instance handlers and methods; static methods, and fetchGroupChats, pass the
	 * literal class name to JXLog instead.
	 */
	private final String TAG = "JXGroupChatManager";
	/**
	 * Lazily created by the synchronized getInstance; it holds no connection until initConnection
	 * is called on it.
	 */
	private static JXGroupChatManager instance;
	/**
	 * Copy-on-write lists let the async stanza handlers iterate over a snapshot while other
	 * threads add or remove listeners, with no ConcurrentModificationException and no extra
	 * locking.
	 */
	private List<GroupEventListener> groupEventListeners = new CopyOnWriteArrayList<GroupEventListener>();
	/**
	 * Receives join, quit, kick, ban and nickname events from the extension handlers and from
	 * participantStatusListener.
	 */
	private List<GroupMemberEventListener> groupMemberEventListeners = new CopyOnWriteArrayList<GroupMemberEventListener>();
	/**
	 * Fed only by subjectUpdatedListener; addGroupSubjectEventListener does not check for
	 * duplicates, so a listener added twice is called twice.
	 */
	private List<GroupSubjectEventListener> groupSubjectEventListeners = new CopyOnWriteArrayList<GroupSubjectEventListener>();
	/** 邀请消息监听事件 */
	private final StanzaListener messageInviteListener = new StanzaListener() {
		
		// Runs for chat messages that carry the invite extension and records the named member
		// locally. A member already stored with any role other than 2 (the blacklist role that
		// getBlacklist and getGroupMembers assign) is left alone. A missing or blacklisted member
		// gets a fresh record and onJoined fires, unless that member is the current user. The
		// method is synchronized on this listener object, so two invite messages are handled one
		// after the other even though async listeners run on pool threads.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageInviteListener", "get Extend messsage xinvite");
			try {
				// The filter admits only chat-type messages, so every stanza reaching here is a
				// Message.
				Message message = (Message) packet;
			// The sender is the room; its bare JID is reduced to the group id that keys the DAOs,
			// the caches and the listener callbacks.
			String mucId = JIDUtil
					.getMUCIdFromJid(XmppStringUtils.parseBareJid(message
							.getFrom()));
			InviteExtension invite = message.getExtension(
					"ts", "urn:xmpp:xInvite");
			if (invite == null) {// 不为群邀请，返回
				return;
			}
			// The extension names the member by JID; toUsername gives the name the member DAO is
			// keyed by.
			String userName = ContactManager.toUsername(invite.getMember());
				JXMember member = JXEntityFactory.getInstance().getMemberDao()
						.getMember(mucId, userName);
				if (member != null && member.getRole() != 2) {// 成员存在，无操作
					JXLog.d(JXLog.Module.groupchat, TAG,"messageInviteListener","member is exist do nothing");
					return;
				} else {// 成员不存在，成员加入通知
					// The current user's own entry is neither stored nor announced by this
					// handler.
					if (!userName.equals(JXEntityFactory.getInstance()
							.getSession().getCurrentUsername())) {
						member = new JXMember(0, mucId, userName, userName,
								0, System.currentTimeMillis());
						JXEntityFactory.getInstance().getMemberDao()
								.addMember(member);
						for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
							memberEventListener.onJoined(mucId, userName);
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and not rethrown, so no exception reaches Smack's listener
				// executor.
				JXLog.e(JXLog.Module.groupchat, TAG, "messageInviteListener",e.toString());
			}

		}
	};
	/** 成员退群监听事件 */
	private final StanzaListener messageLeaveListener = new StanzaListener() {
		
		// Handles the leave extension. It removes the member's local record if one exists, then
		// calls onQuitted on every registered listener whether or not a record was found.
		// Listeners therefore also hear about members this device never stored.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageLeaveListener", "get Extend messsage xleave");
			try {
				Message message = (Message) packet;
			String mucId = JIDUtil
					.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
			LeaveExtension leave = message.getExtension("ts",
					"urn:xmpp:xLeave");
			if (leave == null) {// 不为成员离开群消息，返回
				return;
			}
			String userName = ContactManager.toUsername(leave.getMember());
				JXMember member = JXEntityFactory.getInstance().getMemberDao()
						.getMember(mucId, userName);
			if (member != null) {// 成员存在，删除
				JXEntityFactory.getInstance().getMemberDao()
						.removeMember(member);
			}
			for (GroupMemberEventListener groupMemberEventListener: groupMemberEventListeners) {
				groupMemberEventListener.onQuitted(mucId, userName);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "messageLeaveListener", e.toString());
		}
    }
	};
	/** 成员销毁聊天室监听事件 */
	private final StanzaListener messageDestroyListener = new StanzaListener() {
		
		// Handles the room-destroyed extension. It erases every local trace of the group (the
		// cache entry, the group and member rows, and the conversation with its messages) and then
		// calls onDisband.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageDestoryListener", "get Extend messsage xDestory");
			try {
				Message message = (Message) packet;
			String mucId = JIDUtil
					.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
			GroupDestroyExtension destroy = message.getExtension("ts",
					"urn:xmpp:xDestory");
			if (destroy == null) {// 非销毁群消息，返回
				return;
			}
				// The group's subject is read before anything is deleted, because onDisband
				// receives it as the group name. The cache is tried first, then the DAO, and the
				// name is null if neither knows the group.
				JXGroupChat groupChat = groupCache.get(mucId);
				if (groupChat == null) {
					groupChat = JXEntityFactory.getInstance().getGroupChatDao()
							.getGroupChat(mucId);
				}
				String groupName = groupChat != null ? groupChat.getSubject() : null;
				// containsKey is checked here only so that the removal can be logged.
				if (groupCache.containsKey(mucId)) {
					groupCache.remove(mucId);
					JXLog.d(JXLog.Module.groupchat, TAG,"messageDestoryListener","group cache remove ," + "group id =" + mucId);
				}
				JXEntityFactory.getInstance().getGroupChatDao()
						.deleteGroupAndMembers(mucId);
				// Unlike the kick handler, conversation removal here does not depend on the
				// auto-delete setting. Messages are cleared before the conversation itself is
				// removed, and its id is read again after removal only for the log line.
				JXConversation conversation = JXEntityFactory.getInstance()
						.getConversationManager()
						.getMultiUserConversation(mucId, ChatType.GROUP_CHAT);
				if (conversation != null) {
					conversation.removeAllMessages();
					JXEntityFactory.getInstance().getConversationManager()
							.removeConversation(conversation.getId());
					JXLog.d(JXLog.Module.groupchat, TAG, "messageDestoryListener","remove conversation id = "+conversation.getId());
				}
			    for (GroupEventListener groupEventListener : groupEventListeners) {
				    groupEventListener.onDisband(mucId, groupName);
			    }
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "messageDestoryListener", e.toString());
			}
    }
	};
	
	/** 成员被T群监听事件 */
	private final StanzaListener messageKickListener = new StanzaListener() {
		// Handles the kick extension. If the kicked user is the current user, the group is dropped
		// from the cache and DAO, its conversation is removed only when AppSettings enables
		// auto-deletion, and onKickOut fires. For another user, the local record is removed and
		// onKickOut fires only when a record exists whose role is not 2, so kicks of unknown or
		// blacklisted members produce no callback.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageKickListener", "get Extend messsage xKick");
			try {
				Message message = (Message) packet;
				String mucId = JIDUtil
						.getMUCIdFromJid(XmppStringUtils.parseBareJid(message
								.getFrom()));
				KickExtension kick = message.getExtension("ts",
						"urn:xmpp:xKick");
				// Group name and operator are captured from the cache or DAO before any deletion
				// below; the operator defaults to the stored owner.
				JXGroupChat groupChat = groupCache.get(mucId);
				if (groupChat == null) {
					groupChat = JXEntityFactory.getInstance().getGroupChatDao()
							.getGroupChat(mucId);
				}
				String groupName = groupChat != null ? groupChat.getSubject() : null;
				String operator = groupChat != null ? groupChat.getOwner() : null;
				if (kick == null) {
					return;
				}
				String userName = ContactManager.toUsername(kick.getMember());
				// An actor named in the extension overrides the owner default. For example, with
				// owner "alice" stored and an actor JID whose toUsername is "bob", listeners
				// receive "bob" as operator; with no actor they receive "alice".
				if (!TextUtils.isEmpty(kick.getActor())) {
					operator = ContactManager.toUsername(kick.getActor());
				}
				// The kicked user is compared with the session's current username, which decides
				// between tearing down the whole group and removing one member.
				if (userName.equals(JXEntityFactory.getInstance().getSession()
						.getCurrentUsername())) {
					if (groupCache.containsKey(mucId)) {
						groupCache.remove(mucId);
						JXLog.d(JXLog.Module.groupchat, TAG, "messageKickListener","group cache remove ," + "group id =" + mucId);
					}
					if (AppSettings.getInstance().isAutoDeleteConversation()) {
						JXConversation conversation = JXEntityFactory.getInstance()
								.getConversationManager()
								.getMultiUserConversation(mucId, ChatType.GROUP_CHAT);
						if (conversation != null) {
							conversation.removeAllMessages();
							JXEntityFactory.getInstance().getConversationManager()
									.removeConversation(conversation.getId());
							JXLog.d(JXLog.Module.groupchat, TAG,"messageKickListener","remove conversation id = "+conversation.getId());
						}
					}
					JXEntityFactory.getInstance().getGroupChatDao()
							.deleteGroupAndMembers(mucId);
					for (GroupMemberEventListener groupMemberEventListener : groupMemberEventListeners) {
						groupMemberEventListener.onKickOut(mucId, userName,
								groupName, operator);
					}
				} else {
					JXMember member = JXEntityFactory.getInstance()
							.getMemberDao().getMember(mucId, userName);
					if (member != null && member.getRole() != 2) {
						JXEntityFactory.getInstance().getMemberDao()
								.removeMember(member);
						for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
							memberEventListener.onKickOut(mucId, userName,
									groupName, operator);
						}
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "messageKickListener", e.toString());
			}

		}
	};
	/** 成员被管理员禁止发言监听事件 */
	private final StanzaListener messageOutCastListener = new StanzaListener() {
		
		// Handles the outcast extension, which reports a member banned from the room. For the
		// current user, the cache entry, conversation and local group are removed and onBanned
		// fires. For another user, the member record is removed if present and onBanned fires in
		// every case.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener", "get Extend messsage xOutCast");
			try {
				Message message = (Message) packet;
				String mucId = JIDUtil.getMUCIdFromJid(XmppStringUtils
						.parseBareJid(message.getFrom()));
				OutCastExtension outCast = (OutCastExtension) message
						.getExtension("ts", "urn:xmpp:xOutCast");
				String userName = ContactManager.toUsername(outCast.getMember());
				// As in the kick handler, the name and operator are read from the cache or DAO
				// before anything is deleted. Here the operator is always the stored owner,
				// because no actor is read.
				JXGroupChat groupChat = groupCache.get(mucId);
				if (groupChat == null) {
					groupChat = JXEntityFactory.getInstance().getGroupChatDao()
							.getGroupChat(mucId);
				}
				String groupName = groupChat != null ? groupChat.getSubject() : null;
				String operator = groupChat != null ? groupChat.getOwner() : null;
				if (outCast == null) {
					return;
				}
				if (userName.equals(JXEntityFactory.getInstance().getSession()
						.getCurrentUsername())) {
					if (groupCache.containsKey(mucId)) {
						groupCache.remove(mucId);
						JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener","group cache remove ," + "group id =" + mucId);
					}
					// A ban removes the conversation without condition, whereas a kick honours the
					// auto-delete setting.
					JXConversation conversation = JXEntityFactory.getInstance()
							.getConversationManager()
							.getMultiUserConversation(mucId, ChatType.GROUP_CHAT);
					if (conversation != null) {
						conversation.removeAllMessages();
						JXEntityFactory.getInstance().getConversationManager()
								.removeConversation(conversation.getId());
						JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener","remove conversation id = "+conversation.getId());
					}
					JXEntityFactory.getInstance().getGroupChatDao()
							.deleteGroupAndMembers(mucId);
					for (GroupMemberEventListener groupMemberEventListener : groupMemberEventListeners) {
						groupMemberEventListener.onBanned(mucId, userName,
								groupName, operator);
					}
				} else {
					JXMember member = JXEntityFactory.getInstance()
							.getMemberDao().getMember(mucId, userName);
					if (member != null) {
						JXEntityFactory.getInstance().getMemberDao()
								.removeMember(member);
					}
					for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
						memberEventListener.onBanned(mucId, userName, groupName,
								operator);
					}
				}

			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "messageOutCastListener", e.toString());
	}
    }
	};
	
	/** 成员修改昵称监听事件 */
	private final StanzaListener messageNicknameListener = new StanzaListener() {
		
		// Handles the nickname extension. It stores the new nickname for the member and passes
		// both the old and new names to onNicknameChanged; the old nickname comes from the
		// extension, not from the DAO.
		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, TAG, "messageNicknameListener", "get Extend messsage xNickname");
			try {
				Message message = (Message) packet;
				String mucId = JIDUtil.getMUCIdFromJid(XmppStringUtils
						.parseBareJid(message.getFrom()));
				NicknameChangeExtension nicknameChange = (NicknameChangeExtension) message
						.getExtension("ts", "urn:xmpp:xNickname");
				if (nicknameChange == null) {
					return;
				}
				String userName = ContactManager.toUsername(nicknameChange.getMember());
				String oldNickname = nicknameChange.getOldNickname();
				String newNickname = nicknameChange.getNewNickname();
				// An empty member name skips both the DAO update and the callback.
				if (!TextUtils.isEmpty(userName)) {
					JXEntityFactory.getInstance().getMemberDao()
							.updateMemberNickName(mucId, userName, newNickname);
					for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
						memberEventListener.onNicknameChanged(mucId, userName,
								oldNickname,newNickname);
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "messageNicknameListener", e.toString());
			}
		}
	};
	/** 邀请拓展包元素 */
	private final StanzaExtensionFilter inviteExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xInvite");
	/** 成员离开群拓展包元素 */
	private final StanzaExtensionFilter leaveExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xLeave");
	/** 群销毁通知拓展包元素 */
	private final StanzaExtensionFilter destroyExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xDestory");
	/** 成员被T群拓展包元素 */
	private final StanzaExtensionFilter kickExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xKick");
	/** 成员被管理员禁止发言拓展包元素 */
	private final StanzaExtensionFilter outCastExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xOutCast");
	/** 成员修改昵称拓展包元素 */
	private final StanzaExtensionFilter nicknameExtensionFilter = new StanzaExtensionFilter(
			"ts", "urn:xmpp:xNickname");
	
	
	/** 邀请事件过滤器 */
	private final StanzaFilter messageInviteFilter = new AndFilter(
			MessageTypeFilter.CHAT, inviteExtensionFilter);
	/** 成员离开群过滤器 */
	private final StanzaFilter messageLeaveFilter = new AndFilter(
			MessageTypeFilter.CHAT, leaveExtensionFilter);
	/** 群销毁过滤器 */
	private final StanzaFilter messageDestroyFilter = new AndFilter(
			MessageTypeFilter.CHAT, destroyExtensionFilter);
	/** 成员被T过滤器 */
	private final StanzaFilter messageKickFilter = new AndFilter(
			MessageTypeFilter.CHAT, kickExtensionFilter);
	/** 成员被禁止发言过滤器 */
	private final StanzaFilter messageOutCastFilter = new AndFilter(
			MessageTypeFilter.CHAT, outCastExtensionFilter);
	/** 成员修改昵称过滤器 */
	private final StanzaFilter messageNicknameFilter = new AndFilter(
			MessageTypeFilter.CHAT, nicknameExtensionFilter);
	
	/** 存放group对象 < groupid, JXGroupChat对象> */
	private Cache<String, JXGroupChat> groupCache = null;
	/** 存放group信息对象 < groupid, JXGroupChat对象> */
	private Cache<String, JXGroupChat> groupInfoCache = null;
	/** 存储所有group信息缓存 */
	private List<JXGroupChat> groupChats = null;
	/**
	 * Assigned only in initConnection; every method that sends stanzas or builds rooms reads this
	 * field.
	 */
	private XMPPConnection connection;
	/**
	 * Per-connection Smack manager set in initConnection; it hands out MultiUserChat objects and
	 * answers room-info queries.
	 */
	private MultiUserChatManager multiUserChatManager;
	/** 是否初始化 */
	private boolean initialized = false;
	/** 缓存表示， 是否从数据库或服务端加载数据 */
	private boolean cacheLoaded = false;
	/** 昵称冲突时追加在昵称后的序号 */
	private int conflictSuffix = 1;

	/** 初始化群聊管理器 */
	final void initConnection(ConnectionManager manager) {
		this.connection = manager.getConnection();
		// Each custom extension gets its own handler, registered behind an AndFilter that also
		// requires chat type. Async handlers run on Smack's executor rather than the reader
		// thread, so a slow handler does not hold up stanza parsing. Each handler is synchronized
		// on itself only, so different handlers can still run at the same time.
		connection.addAsyncStanzaListener(messageInviteListener, messageInviteFilter);
		connection.addAsyncStanzaListener(messageLeaveListener, messageLeaveFilter);
		connection.addAsyncStanzaListener(messageDestroyListener, messageDestroyFilter);
		connection.addAsyncStanzaListener(messageKickListener, messageKickFilter);
		connection.addAsyncStanzaListener(messageOutCastListener, messageOutCastFilter);
		connection.addAsyncStanzaListener(messageNicknameListener, messageNicknameFilter );
		
		// Standard MUC invitations reach invitationListener through this manager; the custom
		// application messages reach applyListener through MultiUserChatHelper.
		multiUserChatManager = MultiUserChatManager.getInstanceFor(this.connection);
		multiUserChatManager.addInvitationListener(invitationListener);
		MultiUserChatHelper.addApplyListenter(connection, applyListener);
		
		this.initialized = true;
	}
	
	/** 加载缓存 */
	synchronized final void loadAllGroupChats() {
		// Loads once per cycle: resetCache clears cacheLoaded, so the next call reloads from the
		// DAO.
		if (cacheLoaded) {
			return;
		}
		// Clearing first means that a group deleted from the DAO since the last load does not
		// linger in the cache.
		groupCache.clear();
		try {
			synchronized(groupCache) {
			// groupChats keeps the loaded list; resetCache empties it together with the flag.
			groupChats = JXEntityFactory.getInstance().getGroupChatDao().getAllGroupChats();
			for (JXGroupChat groupChat : groupChats) {
				groupCache.put(groupChat.getGroupId(), groupChat);
			}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "loadAllGroupChat", e.toString());
		}
		// The flag is set even when the DAO read threw, so a failed load is not retried until
		// resetCache runs.
		cacheLoaded = true;
	}
	
	/** 
	 * 创建私有群聊（仅群组成员能看到群组） 
	 * @param subject 群名称，必传，长度20字以内，不能包含任何特殊字符 
	 * @param description 群描述，可不传 
	 * @param memberList 群成员id列表，可传null，群create时没有成员，调用inviteMembers() 添加成员 
	 * @param allowInvite 群中成员是否可以invite其他用户 
	 * @param allowChangeSubject 群成员是否可修改群信息 
	 * @param maxCount 群最大成员数，不能超过100
	 * @return 群id
	 */
	public String createPrivateGroupChat(String subject, String description,
			List<String> memberList, boolean allowInvite, boolean allowChangeSubject, int maxCount)
			throws JXException {
		// A connection that is down or not authenticated fails here with code 1009, before any
		// input is checked.
		this.checkConnection();
		// The subject must be one or more ASCII letters, digits, underscores or CJK ideographs,
		// and may not start or end with an underscore. For example, "team_1" and "团队" pass, while
		// "_team", "team_" and "my team" fail with code 1015.
		Pattern pattern = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$");
		Matcher matcher = pattern.matcher(subject);
		if(!matcher.find()){
			throw new JXException(1015, "illegal_character");
		}
		// length() counts UTF-16 units, and each ideograph in the allowed range is one unit. A
		// 20-character Chinese subject therefore passes, and a 21-character one fails with code
		// 1017.
		if(subject.length()>20){
			throw new JXException(1017, "subject length over 20 character");
		}
		// 群人数不能超过100
		if(maxCount>100){
			// A maxCount of 101 or more is rejected with code 1016. Zero and negative values pass
			// and leave the room's limit at the server default.
			throw new JXException(1016, "group member over max count");
		}
		
		// The group id is the decimal string of System.nanoTime(). It contains no '@', so toMucJid
		// turns it into a room JID through JIDUtil.
		final String groupId = String.valueOf(System.nanoTime());
		final String mucJid = toMucJid(groupId);
		String owner = "";
		MultiUserChat multiUserChat = null;
		// chatObtained records that the MultiUserChat exists, so the catch block detaches the two
		// listeners only when there is a room object to detach them from.
		boolean chatObtained = false;
		try {
			checkConnection();
			multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			chatObtained = true;
			// The creator's username serves as the room nickname passed to create, and also
			// becomes the stored owner.
			owner = ContactManager.toUsername(connection.getUser());
			// Both listeners are attached before the room is created, so the changeSubject call
			// further down already reaches subjectUpdatedListener.
			MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
			multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);
			multiUserChat.create(owner);
			
			Form submitForm = null;
			// The server's configuration form is copied into an answer form. Every non-hidden
			// field with a variable gets its default answer, so any option not set below keeps the
			// server's default when the form is submitted.
			Form initialForm = multiUserChat.getConfigurationForm();
			submitForm = initialForm.createAnswerForm();
			// Add default answers to the form to submit
			for (FormField field : initialForm.getFields()) {
				if (!FormField.Type.hidden.equals(field.getType())
						&& field.getVariable() != null) {
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}
			// A private room is persistent, not publicly listed and members only; allowInvite
			// decides whether members may invite others.
			submitForm.setAnswer("muc#roomconfig_roomname", subject);
			submitForm.setAnswer("muc#roomconfig_roomdesc", description);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_publicroom", false);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);
			submitForm.setAnswer("muc#roomconfig_allowinvites", allowInvite);
				
			// muc#roomconfig_maxusers takes a list of strings, so a maxCount of 50 is sent as
			// ["50"]. When maxCount is 0 or less, no answer is set.
			if (maxCount > 0) {
				List<String> list = new ArrayList<String>();
				// 群设置最大人数是100人
				if (maxCount > 100) {
					list.add("100");
					submitForm.setAnswer("muc#roomconfig_maxusers", list);
				} else {
					list.add(String.valueOf(maxCount));
					submitForm.setAnswer("muc#roomconfig_maxusers", list);
				}
			}
			// Under the multi-user chat standard, whois "anyone" lets every occupant see other
			// occupants' real JIDs.
			ArrayList<String> answer = new ArrayList<String>();
			answer.add("anyone");
			submitForm.setAnswer("muc#roomconfig_whois", answer);
			submitForm.setAnswer("muc#roomconfig_enablelogging", false);
			submitForm.setAnswer("x-muc#roomconfig_reservednick", false);
			submitForm.setAnswer("x-muc#roomconfig_canchangenick", true);
			submitForm.setAnswer("x-muc#roomconfig_registration", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", allowChangeSubject);
			// Under the multi-user chat standard, a newly created room stays locked until its
			// configuration is submitted. For that reason the subject change and the invitations
			// come after the form.
			multiUserChat.sendConfigurationForm(submitForm);
			multiUserChat.changeSubject(subject);
			
			//invite members
			if (memberList != null && !memberList.isEmpty()) {
				// The creator is removed from the caller's own list, so the list must be
				// modifiable. An unmodifiable list throws here, and the catch block wraps that
				// exception in JXException.
				memberList.remove(owner);
				for (String username : memberList) {
					// Each invitation goes out through the room with a fixed reason text.
					multiUserChat.invite(ContactManager.toJid(username),
							"invite reason.");
				}
			}
			
			// The local record goes into the cache first. It is then inserted into the DAO, or
			// updated if the DAO already holds a row for this id.
			JXGroupChat groupChat = new JXGroupChat(null, groupId, subject,
					description, maxCount, 1, false, allowInvite, allowChangeSubject, 
					System.currentTimeMillis(), ContactManager.toUsername(connection.getUser()),
					2, mucJid, subject, false);
			groupChat.setNickName(owner);
			groupCache.put(groupId, groupChat);
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId) == null) {
				JXEntityFactory.getInstance().getGroupChatDao().insertGroupChat(groupChat);
			}else {
				JXEntityFactory.getInstance().getGroupChatDao().updateGroupChat(groupChat);
			}
			 // The creator's own member record is added here, because the invite handler never
			 // stores the current user.
			 String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			JXMember member = new JXMember(0, groupId, currentUsername,
					currentUsername, 1, System.currentTimeMillis());
			JXEntityFactory.getInstance().getMemberDao().addMember(member);
			return groupId;
		} catch (Exception e) {
			e.printStackTrace();
			if (multiUserChat != null && chatObtained) {
				MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
			}

			JXLog.e(JXLog.Module.groupchat, TAG, "createPrivateGroupChat", e.toString());

			// A JXException is rethrown as it is; any other failure, such as a Smack exception
			// from create or from form submission, is wrapped with its message.
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 创建公有群聊（所有人都能看到群组）
	 * @param subject 群名称，必传，长度20字以内，不能包含任何特殊字符
	 * @param description 群描述，可不传
	 * @param memberList 群成员id列表，可传null，群create时没有成员，调用inviteMembers() 添加成员
	 * @param membersOnly 非群成员是否需要申请才能加入
	 * @param allowChangeSubject 群成员是否可修改群信息
	 * @param maxCount 群最大成员数，不能超过100
	 * @return 群id
	 */
	public String createPublicGroupChat(String subject, String description,
			List<String> memberList, boolean membersOnly, boolean allowChangeSubject, int maxCount)
			throws JXException {
		// Validation and room creation match createPrivateGroupChat; only the room options below
		// and the stored flags differ.
		this.checkConnection();
		Pattern pattern = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$");
		Matcher matcher = pattern.matcher(subject);
		if(!matcher.find()){
			throw new JXException(1015, "illegal_character");
		}
		if(subject.length()>20){
			throw new JXException(1017, "subject length over 20 character");
		}
		// 群人数不能超过100
		if(maxCount>100){
			throw new JXException(1016, "group member over max count");
		}
		final String groupId = String.valueOf(System.nanoTime());
		final String mucJid = toMucJid(groupId);
		String owner = "";
		MultiUserChat multiUserChat = null;
		boolean chatObtained = false;
		try {
			checkConnection();
			multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			chatObtained = true;
			owner = ContactManager.toUsername(connection.getUser());
			MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
			multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);
			multiUserChat.create(owner);
			
			Form submitForm = null;
			Form initialForm = multiUserChat.getConfigurationForm();
			submitForm = initialForm.createAnswerForm();
			// Add default answers to the form to submit
			for (FormField field : initialForm.getFields()) {
				if (!FormField.Type.hidden.equals(field.getType())
						&& field.getVariable() != null) {
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}
			submitForm.setAnswer("muc#roomconfig_roomname", subject);
			submitForm.setAnswer("muc#roomconfig_roomdesc", description);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			// A public room is listed and always allows invites; membersOnly decides whether
			// outsiders must apply instead of joining directly.
			submitForm.setAnswer("muc#roomconfig_publicroom", true);
			submitForm.setAnswer("muc#roomconfig_allowinvites", true);
			if (membersOnly) {
				submitForm.setAnswer("muc#roomconfig_membersonly", true);
			} else {
				submitForm.setAnswer("muc#roomconfig_membersonly", false);
			}

			if (maxCount > 0) {
				List<String> list = new ArrayList<String>();
				// 群设置最大人数是100人
				if (maxCount > 100) {
					list.add("100");
					submitForm.setAnswer("muc#roomconfig_maxusers", list);
				} else {
					list.add(String.valueOf(maxCount));
					submitForm.setAnswer("muc#roomconfig_maxusers", list);
				}
			}
			
			ArrayList<String> answer = new ArrayList<String>();
			answer.add("anyone");
			submitForm.setAnswer("muc#roomconfig_whois", answer);
			submitForm.setAnswer("muc#roomconfig_enablelogging", false);
			submitForm.setAnswer("x-muc#roomconfig_reservednick", false);
			submitForm.setAnswer("x-muc#roomconfig_canchangenick", true);
			submitForm.setAnswer("x-muc#roomconfig_registration", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", allowChangeSubject);
			multiUserChat.sendConfigurationForm(submitForm);
			multiUserChat.changeSubject(subject);

			// invite members
			if (memberList != null && !memberList.isEmpty()) {
				// As in the private variant, the creator is removed from the caller's list before
				// the invitations go out.
				memberList.remove(owner);
				for (String username : memberList) {
					multiUserChat.invite(ContactManager.toJid(username),
							"invite reason.");
				}
			}
			
			// Built from the same values as the private record, except that the public-room flags
			// are fixed and membersOnly is passed as the last argument.
			JXGroupChat groupChat =new JXGroupChat(null, groupId, subject, description,
					maxCount, 1, true, true, allowChangeSubject, System.currentTimeMillis(),
					ContactManager.toUsername(connection.getUser()), 2, mucJid,
					subject, membersOnly);
			groupChat.setNickName(owner);
			groupCache.put(groupId, groupChat);
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId) == null) {
				JXEntityFactory.getInstance().getGroupChatDao().insertGroupChat(groupChat);
			}else {
				JXEntityFactory.getInstance().getGroupChatDao().updateGroupChat(groupChat);
			}
			
			 String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			JXMember member = new JXMember(0, groupId, currentUsername,
					currentUsername, 1, System.currentTimeMillis());
			JXEntityFactory.getInstance().getMemberDao().addMember(member);
			return groupId;
			
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "createPublicGroupChat", e.toString());
			if (multiUserChat != null && chatObtained) {
				MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
			}
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 邀请成员进群
	 * @param groupId	群id
	 * @param members	群成员
	 * */
	public void inviteMembers(String groupId, List<String> members) throws JXException {		
		// Sends one invitation message per username through the room and waits for each reply
		// before sending the next. A failure therefore stops the loop, and invitations sent
		// earlier are not withdrawn. The group's public flag chooses the MUCInvite type,
		// publicInvite or privateInvite, which invitationListener on the invitee's side reads.
		try {
			checkConnection();
			// The public flag is looked up in the cache, then in the DAO, then on the server; only
			// the server path writes anything locally.
			JXGroupChat local = groupCache.get(groupId);
			boolean isPublic = true;
			if (local != null) {
				isPublic = local.isPublic();
			}else {
				local = JXEntityFactory.getInstance().getGroupChatDao()
						.getGroupChat(groupId);
				if (local != null) {
					isPublic = local.isPublic();
				}else {					
					local = getGroupChatInfo(groupId, true);
					isPublic = local.isPublic();
					// 将最新的群信息更新至本地数据库
					JXEntityFactory.getInstance().getGroupChatDao()
							.insertGroupChat(local);
					groupCache.put(groupId, local);
				}
			}
			
			String inviteType = "privateInvite";
			if (isPublic) {
				inviteType = "publicInvite";
			}
			
			String roomId = toMucJid(groupId);
			for (String username : members) {
				String jid = ContactManager.toJid(username);
				// A new Smack Message has type normal and a freshly generated stanza id; the reply
				// filter below depends on both.
				Message message = new Message();
				message.setTo(roomId);
				
				MUCUser mucUser = new MUCUser();
				MUCUser.Invite invite = new MUCUser.Invite();
				invite.setTo(jid);
				invite.setReason("I want invite you.");
				mucUser.setInvite(invite);
				message.addExtension(mucUser);
				MUCInvite mucInvite = new MUCInvite();
				mucInvite.setType(inviteType);
				message.addExtension(mucInvite);

                final String stanzaId = message.getStanzaId();
                // The filter accepts a message that carries an error, or a normal-type message,
                // whose stanza id equals the invite's id.
                StanzaFilter responseFilter = new StanzaFilter() {
                    public boolean accept(Stanza packet) {
						if (packet instanceof Message) {
							Message msg = (Message)packet;
							if (msg.getError() != null && stanzaId.equals(msg.getStanzaId())) {
								return true;
							}

							if (msg.getType() != Message.Type.normal)
								return false;

							if (msg.getStanzaId().equals(stanzaId)) {
								JXLog.e("rec message =" +msg);
								return true;
							}
						}
						return false;
                    }
                };

                // nextResultOrThrow waits up to the connection's reply timeout. It throws
                // NoResponseException if no matching stanza arrives, and XMPPErrorException if the
                // matched reply carries an error.
                connection.createPacketCollectorAndSend(responseFilter, message).nextResultOrThrow();
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "invite", e.toString());
			// An error condition of not_acceptable is reported as code 1400; any other XMPP error
			// keeps only its message.
			if (e instanceof XMPPException.XMPPErrorException) {
				
				XMPPException.XMPPErrorException exp = (XMPPException.XMPPErrorException) e;
				if (exp.getXMPPError() != null) {
					
					if (exp.getXMPPError().getCondition() == XMPPError.Condition.not_acceptable) {
						throw new JXException(1400,"You can not invite outcast.");
					}
					
					throw new JXException(e.getMessage());
				}
				throw new JXException(e.getMessage());
			} else if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 接受群聊申请
	 * @param groupId	需要join群的id
	 */
	public void acceptInvitation(String groupId) throws JXException {
		// Joins with the current username as nickname. Unlike join, it attaches no participant or
		// subject listeners and writes nothing to the cache or DAO.
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			multiUserChat.join(ContactManager.toUsername(connection.getUser()));
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "acceptInvatation", " error,groupId = "+groupId+" , "+e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 拒绝群聊申请
	 * @param groupId	拒绝加入群的id
	 * @param inviter	群或群主id
	 * @param reason	拒绝理由
	 */
	public void refuseInvitation(String groupId, String inviter, String reason) throws JXException {
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			// decline sends the refusal from the room JID to the inviter's JID; no local state
			// changes.
			MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
			manager.decline(mucJid, ContactManager.toJid(inviter), reason);
			
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "refuseInvatation", " error,groupId = "+groupId+" , "+e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 设置新群名称
	 * @param groupId 需要修改群名称的id
	 * @param newSubject 新群名称
	 */
	public void setSubject(String groupId, String newSubject) throws JXException {
		try {
			// The subject rules are the same as in the create methods, but here they are checked
			// before the connection.
			Pattern pattern = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$");
			Matcher matcher = pattern.matcher(newSubject);
			if(!matcher.find()){
				throw new JXException(1015, "illegal_character");
			}
			if(newSubject.length()>20){
				throw new JXException(1017, "subject length over 20 character");
			}
			
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			// The server change comes first, so if it throws, neither the DAO nor the cache is
			// touched.
			multiUserChat.changeSubject(newSubject);
			JXEntityFactory.getInstance().getGroupChatDao()
					.updateGroupSubject(groupId, newSubject);
			JXGroupChat local = groupCache.get(groupId);
			if (local != null) {
				local.setSubject(newSubject);
				groupCache.put(groupId, local);
			}else {
				// On a cache miss, the DAO row, which already carries the new subject, is loaded
				// into the cache. A group the DAO does not know stays uncached.
				local = JXEntityFactory.getInstance().getGroupChatDao()
						.getGroupChat(groupId);
				if (local != null) {
					groupCache.put(groupId, local);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "setSubject",
					" error,groupId = " + groupId + " , " + e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 设置群聊中（我）自己的昵称
	 * @param groupId 需要修改昵称的id
	 * @param nickname 新昵称
	 */
	public void setNickname(String groupId, String nickname) throws JXException {
		try {
			// A nickname longer than 20 characters fails with code 1405 before any network call.
			if (nickname.length() > 20) {
				throw new JXException(1405, "nickname text's length over 20 character");
			}
			
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			// Once the server accepts the nickname, the current user's DAO row is updated, and the
			// cached group is updated only if it is in the cache.
			multiUserChat.changeNickname(nickname);
			String username = ContactManager.toUsername(connection.getUser());
			JXEntityFactory.getInstance().getMemberDao().updateMemberNickName(groupId, username, nickname);
			
			JXGroupChat local = groupCache.get(groupId);
			if (local != null) {
				local.setNickName(nickname);
				groupCache.put(groupId, local);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "setNickname", " error,groupId = " + groupId + " , " + e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}

	/**
	 * 退出群聊
	 * @param groupId 需要退出群聊的id
	 */
	public void quit(String groupId) throws JXException {
		// Leaves the room through MultiUserChatHelper, then clears the cache entry, the group and
		// member rows and the conversation. The local cleanup runs only after the leave returns
		// without error, and no listener callback fires.
		try {
			checkConnection();
			String mucId = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucId);
			MultiUserChatHelper.leaveOut(connection, multiUserChat);

			groupCache.remove(groupId);
			JXLog.d(JXLog.Module.groupchat, TAG,"quit" ," group cache remove ," + "group id = " + groupId);
			JXEntityFactory.getInstance().getGroupChatDao()
					.deleteGroupAndMembers(groupId);
			JXConversation conversation = JXEntityFactory.getInstance()
					.getConversationManager()
					.getMultiUserConversation(groupId, ChatType.GROUP_CHAT);
			if (conversation != null) {
				conversation.removeAllMessages();
				JXEntityFactory.getInstance().getConversationManager()
						.removeConversation(conversation.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "quit", " error,groupId = " + groupId + " , " + e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 踢人
	 * @param groupId 群id
	 * @param username 被踢的群成员的username
	 */
	public void kickOut(String groupId, String username) throws JXException {
		// Kicks a member by revoking membership. The member's nickname is needed for the local
		// delete, so a member missing from the DAO triggers a full getGroupMembers refresh and a
		// second lookup. If the nickname is still empty, the kick fails before reaching the
		// server.
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			String jid = ContactManager.toJid(username);
			String nickname = null;
			JXMember member = JXEntityFactory.getInstance().getMemberDao()
					.getMember(groupId, username);
			if (member == null) {
				getGroupMembers(groupId);
				member = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
				nickname = member == null ? null : member.getNickName();
				if (TextUtils.isEmpty(nickname)) {
					throw new JXException("kickOut member failed!");
				}
			} else {
				nickname = member.getNickName();
			}

			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			// revokeMembership identifies the member by JID; the local delete that follows uses
			// the group id and the nickname.
			multiUserChat.revokeMembership(jid);
			JXEntityFactory.getInstance().getMemberDao()
					.deleteMember(groupId, nickname);
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "kickOut", "kickOut error,groupId:" + groupId
							+ ",username:" + username, e);
			// forbidden maps to code 1400 and bad_request to 1401; any other XMPP error keeps only
			// its message.
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException exp = (XMPPException.XMPPErrorException) e;
				if (exp.getXMPPError() != null) {
					if (exp.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
						throw new JXException(1400, e.getMessage());
					} else if (exp.getXMPPError().getCondition() == XMPPError.Condition.bad_request) {
						throw new JXException(1401, e.getMessage());
					}
					throw new JXException(e.getMessage());
				}
				throw new JXException(e.getMessage());
			} else if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * admin权限群主可解散群组
	 * @param groupId The group ID 
	 */
	public void disband(String groupId) throws JXException {
		// Destroys the room on the server, then removes the cache entry, the local rows and the
		// conversation. The local cleanup is skipped if destroy throws.
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(mucJid);
			String reason = "admin destroy room";
			// The alternate JID is the room JID followed by the current room nickname; for group
			// "123" and nickname "alice" it is toMucJid("123") + "/alice".
			String jid = mucJid + "/" + multiUserChat.getNickname();
			multiUserChat.destroy(reason, jid);
			groupCache.remove(groupId);
			JXLog.d(JXLog.Module.groupchat, TAG, "disband", "group cache remove ," + "group id =" + groupId);
			JXEntityFactory.getInstance().getGroupChatDao()
					.deleteGroupAndMembers(groupId);
			JXConversation conversation = JXEntityFactory.getInstance()
					.getConversationManager()
					.getMultiUserConversation(groupId, ChatType.GROUP_CHAT);
			if (conversation != null) {
				conversation.removeAllMessages();
				JXEntityFactory.getInstance().getConversationManager()
						.removeConversation(conversation.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "disband", "disband error,groupId:" + groupId, e);
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException exp = (XMPPException.XMPPErrorException) e;
				if (exp.getXMPPError() != null) {
					// forbidden maps to code 1400; any other XMPP error keeps its message.
					if (exp.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
						throw new JXException(1400, e.getMessage());
					}
					throw new JXException(e.getMessage());
				}
				throw new JXException(e.getMessage());
			} else if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 消息策略管理 */
	public void setMessagePolicy(String groupId, String username, int policy) throws JXException{
		try {
			MUCAdmin muc = new MUCAdmin();
			String mucJid = toMucJid(groupId);
			muc.setTo(mucJid);
			muc.setType(IQ.Type.set);
			MUCBlockItem mucItem = new MUCBlockItem();
			String nickname = null;
			
			JXMember member = JXEntityFactory.getInstance().getMemberDao()
					.getMember(groupId, username);
			// A member missing from the DAO triggers a getGroupMembers refresh and a second
			// lookup. If the member is still missing or has an empty nickname, the call fails
			// before anything is sent.
			if (member == null) {
				getGroupMembers(groupId);
				member = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
				nickname = member == null ? null : ContactManager.toJid(member.getNickName());
				if (TextUtils.isEmpty(nickname)) {
					throw new JXException("setMessagePolicy failed!");
				}
			}else {
				nickname = ContactManager.toJid(member.getNickName());
			}
			
			mucItem.setNick(nickname);
			// Policies 1, 2 and 3 send block codes "N", "C" and "Y", and getGroupChatInfo maps
			// x_muc#blocked back the same way. Any other value leaves the code unset, but the IQ
			// is still sent and the value still stored.
			switch (policy) {
			case 1:
				// 不限制策略
				mucItem.setxBlock("N");
				break;
				
			case 2:
				// 禁言
				mucItem.setxBlock("C");
				break;
				
			case 3:
				// URGE策略
				mucItem.setxBlock("Y");
				break;

			default:
				break;
			}
			muc.addExtension(mucItem);
			// nextResultOrThrow waits for the server's result; an error reply throws, and the
			// local policy then stays unchanged.
			connection.createPacketCollectorAndSend(muc).nextResultOrThrow();
			
			JXGroupChat group = JXEntityFactory.getInstance().getGroupChatDao()
					.getGroupChat(groupId);
			// The policy is stored only for a group the DAO knows, and that DAO copy also replaces
			// the cached one.
			if (group != null) {
				group.setPolicy(policy);
				JXEntityFactory.getInstance().getGroupChatDao()
						.updateGroupPolicy(groupId, policy);
				groupCache.put(groupId, group);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());

		}
	}
	
	/** 
	 * 加入群聊
	 * @param groupId 群id
	 */
	public synchronized void join(String groupId) throws JXException {

		// Attaches the room's participant and subject listeners, then joins. The nickname comes
		// from the cached, stored or server record of the group, with the session username as
		// fallback. A nickname conflict is handed to reJoinIfConflict; other failures detach the
		// listeners and are mapped to JXException codes.
		String mucJid = toMucJid(groupId);
         JXGroupChat groupChat = null;
		boolean chatObtained = false;
		MultiUserChat multiUserChat = null;
		try {
			checkConnection();
			multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			chatObtained = true;
			MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
			multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);

			groupChat = groupCache.get(groupId);
			if (groupChat == null) {
				groupChat = getGroupChatFromLocal(groupId);
			}

			if (groupChat == null) {
				// A failed server lookup is only logged here, so the join still goes ahead with
				// the session username as nickname.
				try {
					groupChat = getGroupChatInfo(groupId, true);
				} catch (Exception e) {
					JXLog.e(e.getMessage(), e);
				}
			}

			String nickName = null;
			
			if (groupChat == null || groupChat.getNickName() == null) {
				JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "join", "nick name  = null");
				nickName = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			} else {
				// The stored nickname may be a JID. JIDUtil reduces it to its username part, and
				// that form is written back to the record before the record is saved.
				nickName = JIDUtil.getUsernameFromJid(groupChat
						.getNickName());
				groupChat.setNickName(nickName);
			}

			// A room that is already joined is not joined again, but the record is still refreshed
			// in the cache and DAO below.
			if (!multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.groupchat, TAG, "join", "join roomJid:" + mucJid + " , nickname = "
						+ nickName);
				multiUserChat.join(nickName);
			}
			else {
				JXLog.d(JXLog.Module.groupchat, TAG, "join", "has joined roomJid:" + mucJid + " , nickname = " + nickName);
			}
			// Without a group record, the room is joined but nothing is cached or stored.
			if (groupChat == null) {
				JXLog.w(JXLog.Module.groupchat, TAG, "join", "groupChat is null");
				return;
			}
			groupCache.put(groupId, groupChat);
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId) == null) {
				JXEntityFactory.getInstance().getGroupChatDao().insertGroupChat(groupChat);
			} else {
				JXEntityFactory.getInstance().getGroupChatDao().updateGroupChat(groupChat);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "join", "join error,groupId:" + groupId, e);
			if (multiUserChat != null && chatObtained) {
				MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
			}
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException exp = (XMPPException.XMPPErrorException) e;
				if (exp.getXMPPError() != null) {
					// forbidden and registration_required both mean the user may not enter and map
					// to code 1400; recipient_unavailable maps to 1404.
					if (exp.getXMPPError().getCondition() == XMPPError.Condition.forbidden || exp.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
						throw new JXException(1400, "You have been banned from this room.");
					}else if(exp.getXMPPError().getCondition() == XMPPError.Condition.conflict){
						// The listeners were detached just above, and reJoinIfConflict attaches
						// them again. Both methods are synchronized on this manager, so the nested
						// call reenters the monitor already held.
						reJoinIfConflict(groupId);
						return;
					}else if(XMPPError.Condition.recipient_unavailable == exp.getXMPPError().getCondition()){
						throw new JXException(1404, "The room you are trying to enter does not exist.");
					}
				}
				// Any other XMPP error ends the join with its message.
				throw new JXException(e.getMessage());
			} else if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * Retries the join with a numbered nickname after a conflict. Each further conflict raises
	 * conflictSuffix and recurses, and a successful join resets it to 1 and stores the suffixed
	 * nickname in the cache and DAO. Unlike join, this method does not swallow a failed server
	 * lookup of the group.
	 */
	private synchronized void reJoinIfConflict(String groupId) throws JXException{

		String mucJid = toMucJid(groupId);
		JXGroupChat groupChat = null;
		boolean chatObtained = false;
		MultiUserChat multiUserChat = null;
		try {
			checkConnection();
			multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			chatObtained = true;
			MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
			multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);
			groupChat = groupCache.get(groupId);
			if (groupChat == null) {
				groupChat = getGroupChatFromLocal(groupId);
			}
			if (groupChat == null) {
				groupChat = getGroupChatInfo(groupId, true);
			}

			String nickName = null;
			
			if (groupChat.getNickName() == null) {
				JXLog.d(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "nick name  = null");
				nickName = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			} else {
				nickName = JIDUtil.getUsernameFromJid(groupChat
						.getNickName());
			}
			// The retry nickname is the base nickname plus conflictSuffix. For example, base
			// "alice" gives "alice1" on the first conflict and "alice2" on the next. This suffixed
			// value is stored on the group, so later joins through join start from it.
			String newNickName = nickName + Integer.toString(conflictSuffix);
			groupChat.setNickName(newNickName);

			if (!multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "join roomJid:" + mucJid);
				multiUserChat.join(newNickName);
			}
			conflictSuffix = 1;
			groupCache.put(groupId, groupChat);
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId) == null) {
				JXEntityFactory.getInstance().getGroupChatDao().insertGroupChat(groupChat);
			} else {
				JXEntityFactory.getInstance().getGroupChatDao().updateGroupChat(groupChat);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "join error,groupId:" + groupId, e);
			if (multiUserChat != null && chatObtained) {
				MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
			}
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException exp = (XMPPException.XMPPErrorException) e;
				if (exp.getXMPPError() != null) {
					if (exp.getXMPPError().getCondition() == XMPPError.Condition.forbidden || exp.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
						throw new JXException(1400, "You have been banned from this room.");
					}else if(exp.getXMPPError().getCondition() == XMPPError.Condition.conflict){
						// The suffix is raised before recursing, so each retry tries the next
						// number.
						conflictSuffix += 1;
						reJoinIfConflict(groupId);
						return;
					}else if(XMPPError.Condition.recipient_unavailable == exp.getXMPPError().getCondition()){
						throw new JXException(1404, "The room you are trying to enter does not exist.");
					}
					return;
				}
				throw new JXException(e.getMessage());
			} else if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 申请加入群
	 * @param groupId 申请加入群的id
	 * @param reason 申请理由
	 */
	public void applyJoin(String groupId, String reason) throws JXException{
		// Asks a public group's owner for admission by sending a chat message with a MUCUser apply
		// element to the owner's JID. The public flag comes from groupInfoCache or, failing that,
		// from the server without writing to the DAO or caches. Private groups fail with code
		// 1403.
		try {
			checkConnection();

			JXGroupChat groupChat = groupInfoCache.get(groupId);
			boolean isPublic = true;
			if (groupChat != null) {
				isPublic = groupChat.isPublic();
			}else {					
				groupChat = getGroupChatInfo(groupId, false);
				isPublic = groupChat.isPublic();
			}	
			
			if (!isPublic) {
				throw new JXException(1403, "private group can't applyJoin!");
			}
			
			Message message = new Message();
			message.setType(Message.Type.chat);
			message.setTo(ContactManager.toJid(groupChat.getOwner()));
			MUCUser mucUser = new MUCUser();
			MUCUser.Apply apply = new MUCUser.Apply();
			apply.setTo(toMucJid(groupId));
			apply.setReason(reason);
			apply.setApplyType("apply");
			mucUser.setApply(apply);
			message.addExtension(mucUser);
			// sendStanza does not wait for an answer. The owner's decision arrives later, either
			// as the invitation from acceptApplication or as the message from refuseApplication.
			connection.sendStanza(message);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 接受群申请
	 * @param groupId 群id
	 * @param applicant 发送申请的username
	 */
	public void acceptApplication(String groupId, String applicant) throws JXException {
		// Approves an application by inviting the applicant through the room with MUCInvite type
		// publicInviteAccept. The applicant's invitationListener then joins and fires
		// onApplicationApproved. Nothing here waits for a reply.
		try {
			checkConnection();
			Message message = new Message();
			message.setTo(toMucJid(groupId));
			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = new MUCUser.Invite();
			invite.setTo(ContactManager.toJid(applicant));
			invite.setReason("I agree your application.");
			mucUser.setInvite(invite);
			message.addExtension(mucUser);
			MUCInvite mucInvite = new MUCInvite();
			mucInvite.setType("publicInviteAccept");
			message.addExtension(mucInvite);
			connection.sendStanza(message);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 拒绝群申请
	 * @param groupId 群id
	 * @param applicant 发送申请的username
	 * @param reason 拒绝申请理由
	 */
	public void refuseApplication(String groupId, String applicant, String reason) throws JXException{
		// Refuses by messaging the applicant directly with apply type unapply. The applicant's
		// applyListener turns that into onApplicationRefused, passing the reason along.
		try {
			checkConnection();
			Message message = new Message();
			message.setType(Message.Type.chat);
			message.setTo(ContactManager.toJid(applicant));
			MUCUser mucUser = new MUCUser();
			MUCUser.Apply apply = new MUCUser.Apply();
			apply.setTo(toMucJid(groupId));
			apply.setReason(reason);
			apply.setApplyType("unapply");
			mucUser.setApply(apply);
			message.addExtension(mucUser);
			connection.sendStanza(message);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 添加黑名单，不允许群成员发消息
	 * @param groupId 群id
	 * @param username 被添加黑名单的username
	 */
	public void addToBlacklist(String groupId, String username) throws JXException{
		// banUser gives the user the outcast affiliation on the server. The local record is then
		// marked with role 2, the role that getLocalGroupMembers filters out.
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			String jid = ContactManager.toJid(username);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			multiUserChat.banUser(jid, "admin ban you");
			
			JXMember member = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
			if (member != null) {
				member.setRole(2);
			}
			List<JXMember> members = new ArrayList<JXMember>();
			members.add(member);
			JXEntityFactory.getInstance().getMemberDao().updateMembers(members);
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "addToBlacklist",
					"addToBlacklist error,groupId:" + groupId + ",username:" + username, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 将群成员从黑名单中移除
	 * @param groupId 群id
	 * @param username 从黑名单中被移除的username
	 */
	public void removeFromBlacklist(String groupId, String username) throws JXException{
		// revokeMembership sets the user's affiliation to none, which lifts the ban. Locally the
		// record is deleted outright rather than set back to a member role.
		try {
			checkConnection();
		String mucJid = toMucJid(groupId);
		String jid = ContactManager.toJid(username);
		MultiUserChat multiUserChat = multiUserChatManager
				.getMultiUserChat(mucJid);			
		multiUserChat.revokeMembership(jid);

		JXMember member = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
		if (member != null) {			
			JXEntityFactory.getInstance().getMemberDao().removeMember(member);
		}
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "removeBlacklist",
					"removeFromBlacklist error,groupId:" + groupId + ",username:" + username, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/** 
	 * 获取群黑名单列表
	 * @param groupId 群id
	 */
	public synchronized List<JXMember> getBlacklist(String groupId) throws JXException {
		// Reads the room's outcast list from the server and upserts each entry as a member with
		// role 2. A server error reply maps to code 1400.
		List<String> result = new ArrayList<String>();
		List<JXMember> members = new ArrayList<JXMember>();
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			// Outcasts are read from the server and upserted locally with role 2, so
			// getBlacklistFromLocal reflects them afterwards.
			Collection<Affiliate> blacklists = multiUserChat.getOutcasts();
			// Each record is rebuilt from the affiliate: the username from its JID, the nickname
			// from its nick, and the current time as its date.
			for (Affiliate affiliate : blacklists) {
				result.add(ContactManager.toUsername(affiliate.getJid()));
				JXMember member = new JXMember();
				member.setDate(System.currentTimeMillis());
				member.setGroupId(groupId);
				member.setNickName(ContactManager.toUsername(affiliate
						.getNick()));
				member.setUserName(ContactManager.toUsername(affiliate.getJid()));
				// 将成员角色设置为黑名单成员
				member.setRole(2);
				members.add(member);
			}
			JXEntityFactory.getInstance().getMemberDao()
					.addOrUpdateMembers(members);

			return members;
		} catch (Exception e) {
			e.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, TAG, "getBlacklist",
					"removeFromBlacklist error,groupId:" + groupId, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			// The JXException check comes first, so only Smack error replies reach the 1400
			// mapping.
			if (e instanceof XMPPException.XMPPErrorException) {
				throw new JXException(1400,
						e.getMessage());
			}

			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 从本地获取群黑名单列表
	 * @param groupId 群id
	 */
	public static List<JXMember> getBlacklistFromLocal(String groupId){
		// Returns the DAO's blacklist for the group, or null if the DAO call throws; it never
		// contacts the server.
		List<JXMember> jxmembers = null;
		List<JXMember> result = new ArrayList<JXMember>();
		try {
			jxmembers = JXEntityFactory.getInstance().getMemberDao()
					.getGroupBlackList(groupId);
		} catch (Exception e) {
			e.printStackTrace();

		}			
		return jxmembers;
	}
	
	/**
	 * 获取所有群(服务端查询)
	 */
	public List<JXGroupChat> getGroupChats() throws JXException {
		// Server query that stores every room found and joins each one not yet joined; see
		// fetchGroupChats.
		return fetchGroupChats(true);
	}
	
	
	/**
	 * 获取所有群(服务端查询) 并刷新本地数据库
	 * @param isNeedDB - 是否需要加入到数据库中
	 * @throws JXException
	 */
	private List<JXGroupChat> fetchGroupChats(boolean isNeedDB) throws JXException{
		
		// Lists the rooms hosted on the group chat domain and reconciles them with local records.
		// With isNeedDB, known groups come from the cache or DAO and only unknown ones are
		// queried; without it, every room is queried. Local groups missing from the server list
		// are erased along with their conversations, and the rest are saved. In isNeedDB mode,
		// every room not yet joined is joined. onGroupAsynced fires only after all of this
		// succeeds.
		JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "get group chats from server");
		List<JXGroupChat> remoteGroupChats = new ArrayList<JXGroupChat>();
		List<JXGroupChat> localGroupChats = new ArrayList<JXGroupChat>();
		try {
			// If the local read fails, the list stays empty, so the reconciliation below deletes
			// nothing.
			localGroupChats = JXEntityFactory.getInstance().getGroupChatDao().getAllGroupChats();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", e.getMessage(), e);
		}
		
		try {
			checkConnection();
			MultiUserChatManager manager = MultiUserChatManager
					.getInstanceFor(connection);
			List<HostedRoom> roomList = manager.getHostedRooms(JXConfigManager.groupChatDomain);
			if (roomList != null && !roomList.isEmpty()) {
				JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "server groupchat size:" + roomList.size());
			}else {
				JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "server groupchat size:0");
			}
			for (HostedRoom room : roomList) {		
				String groupId = JIDUtil.getMUCIdFromJid(room.getJid());
				JXGroupChat groupChat = null;
				
				if (isNeedDB) {
					groupChat = groupCache.get(groupId);
					if (groupChat == null) {
						groupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
					}
					if (groupChat == null) {	
						// In isNeedDB mode, a failed server query propagates and aborts the whole
						// fetch; the other branch logs the failure and skips the room.
						groupChat = getGroupChatInfo(groupId, true);
						// Newly fetched subjects are pushed to the conversation manager, so the
						// conversation titles match the group.
						JXEntityFactory.getInstance().getConversationManager().updateSubject(ChatType.GROUP_CHAT,
								groupChat.getGroupId(), groupChat.getSubject());
					}
				}else {
					try {					
						groupChat = getGroupChatInfo(groupId, true);
						JXEntityFactory.getInstance().getConversationManager().updateSubject(ChatType.GROUP_CHAT,
								groupChat.getGroupId(), groupChat.getSubject());
					} catch (Exception e) {
						JXLog.e(e.getMessage(), e);
					}
				}	
			
				if (groupChat != null) {
					remoteGroupChats.add(groupChat);
					groupCache.put(groupId, groupChat);
				}
			}
				
			// check if rooms existing between group chat rooms
			localGroupChats.removeAll(remoteGroupChats);
			 
			if (!localGroupChats.isEmpty()) {
				JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "groupChatRoomLoaded room is invalid. delete it "
								+ localGroupChats);
				 for (JXGroupChat groupChat : localGroupChats) {
					groupCache.remove(groupChat.getGroupId());
					JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "group cache remove ,"
									+ "group id ="
									+ groupChat.getGroupId());
					JXConversation conversation = JXEntityFactory.getInstance()
							.getConversationManager()
							.getMultiUserConversation(groupChat.getGroupId(), ChatType.GROUP_CHAT);
					if (conversation != null) {
						conversation.removeAllMessages();
						JXEntityFactory.getInstance().getConversationManager()
								.removeConversation(conversation.getId());
					}
					JXEntityFactory.getInstance().getGroupChatDao().deleteGroupAndMembers(groupChat.getGroupId());
				}
			  }
			  
			JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "getGroupChats isNeedDB:"+isNeedDB+",size:"+groupCache.size()+" , remotegroupchat ,size= "+remoteGroupChats.size());

			if (isNeedDB) {
				for (JXGroupChat groupChat : remoteGroupChats) {
					String mucJid = toMucJid(groupChat
							.getGroupId());
					MultiUserChat multiUserChat = multiUserChatManager
							.getMultiUserChat(mucJid);
					if (!multiUserChat.isJoined()) {
						// join is synchronized on this manager. If one room rejects the join, the
						// whole fetch ends, because its JXException is caught below.
						join(groupChat.getGroupId());
					} else {
						JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "has joined muc roomJID:"
								+ mucJid);
					}
				}
			}
			
			JXEntityFactory.getInstance().getGroupChatDao().saveGroupChats(remoteGroupChats);


			// notify registered listener
			for (GroupEventListener eventListener : groupEventListeners) {
				eventListener.onGroupAsynced();
			}
			
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", e.getMessage(), e);
			// Every failure surfaces as a JXException without a message; the cause appears only in
			// the log.
			throw new JXException();
		}
		return remoteGroupChats;	
	}
	
	/**
	 * 同步群聊（服务端查询) 
	 */
	final List<JXGroupChat> syncGroupChats() throws JXException{
		// Queries every room's info from the server, without joining rooms or preferring cached
		// records.
		return fetchGroupChats(false);
	}
	
	/** 
	 * 从本地获取所有群对象 
	 * @return 返回群信息
	 */
	public List<JXGroupChat> getLocalGroupChats(){
		// Served from the cache when it holds any group, otherwise from the DAO. Either way the
		// caller gets a new list, and a failure yields an empty one.
		List<JXGroupChat> jxgroups = new ArrayList<JXGroupChat>();
		
		try {
			Collection<JXGroupChat> groups = groupCache.values();
			JXLog.d(JXLog.Module.groupchat, TAG, "getGroupsFromLocal", "chats cache size = " + groups.size() + " , chat = "+groups.toString());
			if (groups == null || groups.isEmpty()) {
				jxgroups = JXEntityFactory.getInstance().getGroupChatDao().getAllGroupChats();
			}else {
				for (JXGroupChat groupChat : groups) {
					jxgroups.add(groupChat);
				}
			}
			
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "getGroupsFromLocal", e.getMessage(), e);
		}
		
		return jxgroups;
	}
	
	
	/** 从本地获取群对象 */
	public JXGroupChat getGroupChatFromLocal(String groupId){
		// Checks the cache first, then the DAO. A DAO hit is returned but not put into the cache,
		// and a DAO failure returns null.
		JXGroupChat jxgroup = groupCache.get(groupId);
		try {
			if (jxgroup == null) {
				Collection<JXGroupChat> groups = groupCache.values();
				JXLog.i(JXLog.Module.groupchat, TAG, "getGroupChatInfoFromLocal", "groupcache = " + groups);
				jxgroup = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatInfoFromLocal", e.getMessage(), e);
		}
		return jxgroup;
	}
	
	/**
	 *  获取指定群信息对象
	 * @param groupId 群id
	 * @param isNeedDb 是否写入本地数据库和缓存
	 * @return group对象
	 */
	public JXGroupChat getGroupChatInfo(String groupId, boolean isNeedDb) throws JXException {
		// Builds a group record from the room's service-discovery info. Subject, description and
		// name come from RoomInfo, and the remaining values come from fields of its extended form;
		// an absent or empty field leaves the record's default. With isNeedDb, the record replaces
		// or is inserted into the DAO row and is cached, and only a newly inserted record also
		// enters groupInfoCache.
		try {
			checkConnection();
			String roomId = toMucJid(groupId);
			JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChatInfo", "getRoomInfo roomJID:" + roomId);
			RoomInfo roomInfo = multiUserChatManager.getRoomInfo(roomId);
			JXGroupChat groupChat = new JXGroupChat();
			groupChat.setGroupId(groupId);
			groupChat.setSubject(roomInfo.getSubject());
			groupChat.setDescription(roomInfo.getDescription());
			groupChat.setGroupId(groupId);
			groupChat.setJid(roomId);
			groupChat.setRemarkName(roomInfo.getName());
			groupChat.setPublic(MultiUserChatHelper.isPublic(connection, roomId));
			// Only public rooms get ifNeedApply, which copies the members-only flag; a
			// members-only public room requires an application.
			if (MultiUserChatHelper.isPublic(connection, roomId)) {
				if (roomInfo.isMembersOnly()) {
					groupChat.setIfNeedApply(true);
				} else {
					groupChat.setIfNeedApply(false);
				}
			}
			FormField formFiled = roomInfo.getForm().getField(
					"x_muc#roomconfig_allowinvites");
			// A boolean form field is read from its first value, where "1" means true and anything
			// else false. For example, a value of "0" turns canInvite off.
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);
				if ("1".equals(value)) {
					groupChat.setCanInvite(true);
				} else {
					groupChat.setCanInvite(false);
				}
			}

			formFiled = roomInfo.getForm().getField(
					"x_muc#roomconfig_changesubject");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);
				if ("1".equals(value)) {
					groupChat.setCanChangeSubject(true);
				} else {
					groupChat.setCanChangeSubject(false);
				}
			}
			
			formFiled = roomInfo.getForm().getField("x-muc#roominfo_creationdate");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);
				
				// The creation date is parsed with XmppDateTime, which accepts the standard XMPP
				// date formats, and stored as epoch milliseconds.
				Date date = XmppDateTime.parseDate(value);
				groupChat.setCreateDate(date.getTime());
			}
			
			formFiled = roomInfo.getForm().getField("x_muc#room_maxuser");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);

				// Integer.parseInt throws NumberFormatException on a non-numeric value, and the
				// catch block wraps that in JXException.
				groupChat.setMaxCount(Integer.parseInt(value));
			}

			formFiled = roomInfo.getForm().getField("x_muc#room_mc");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);

				groupChat.setCurrentCount(Integer.parseInt(value));
			}

			formFiled = roomInfo.getForm().getField("x_muc#room_owners");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);

				// Only the first listed owner is kept, converted to a username.
				groupChat.setOwner(ContactManager.toUsername(value));
			}

			formFiled = roomInfo.getForm().getField("x_muc#blocked");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);
				// Block codes map back to policies: "Y" to 3, "N" to 1 and "C" to 2. Any other
				// value leaves the policy unset.
				if("Y".equals(value)){
					groupChat.setPolicy(3);
				}else if("N".equals(value))
				{
					groupChat.setPolicy(1);
				}else if("C".equals(value))
				{
					groupChat.setPolicy(2);
				}
			}
			
			formFiled = roomInfo.getForm().getField("x_muc#nickname");
			if (formFiled != null && !formFiled.getValues().isEmpty()) {
				String value = formFiled.getValues().get(0);

				groupChat.setNickName(value);
			}
			
			if (isNeedDb) {
				// An existing row is replaced through saveGroupChats with a one-element list; a
				// new row is inserted, and the record also enters groupInfoCache.
				if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId) != null) {
					List<JXGroupChat> tmpGroups = new ArrayList<JXGroupChat>();
					tmpGroups.add(groupChat);
					JXEntityFactory.getInstance().getGroupChatDao().saveGroupChats(tmpGroups);
					groupCache.put(groupId, groupChat);
				} else {
					JXEntityFactory.getInstance().getGroupChatDao().insertGroupChat(groupChat);
					groupCache.put(groupId, groupChat);
					groupInfoCache.put(groupId, groupChat);
				}
			}
			return groupChat;
			
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatInfo",
					"getGroupChatInfo occur exception:" + e.getMessage(), e);
			e.printStackTrace();
			if(e instanceof JXException)
			{
				throw (JXException)e;
			}
			throw new JXException(e.getMessage());
		}
	
	}

	/** 
	 * 获取群成员列表
	 * @param groupId 获取成员列表的群id
	 * @return List<JXMember> 获取除黑名单成员外的所有成员
	 */
	public synchronized List<JXMember> getGroupMembers(String groupId) throws JXException {
		// Fetches every non-outcast affiliate from the server and stores them. It also deletes
		// local non-blacklisted members that the server no longer lists. Any failure becomes a
		// JXException without a message.
		List<JXMember> remoteMembers = new ArrayList<JXMember>();
		try {
			checkConnection();
			String mucJid = toMucJid(groupId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(mucJid);
			// The room must be joined before its affiliation lists are read, so an unjoined room
			// is joined first. join locks the same monitor, and Java monitors are reentrant.
			if (!multiUserChat.isJoined()) {
				join(groupId);
			}
			Collection<Affiliate> participants = MultiUserChatHelper
					.getAllWithoutOutcast(multiUserChat);
			for (Affiliate affiliate : participants) {
				JXMember member = new JXMember();
				member.setDate(System.currentTimeMillis());
				member.setGroupId(groupId);
				member.setNickName(ContactManager.toUsername(affiliate
						.getNick()));
				member.setUserName(ContactManager.toUsername(affiliate.getJid()));
				// Affiliation maps to role: owner and admin become 1, member becomes 0 and outcast
				// becomes 2. Any other affiliation leaves the record's default role.
				MUCAffiliation role = affiliate.getAffiliation();
				switch (role) {
				case owner:
				case admin:
					member.setRole(1);
					break;
				case member:
					member.setRole(0);
					break;
				case outcast:
					member.setRole(2);
					break;

				default:
					break;
				}
				remoteMembers.add(member);
			}

			// 获取到最新的群成员信息对象后，跟本地同步
			JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "remote jxmembers = " + remoteMembers);
			// The rows returned by getGroupBlackList are subtracted first, so the deletion below
			// never touches them. Remote members are subtracted next, which relies on JXMember
			// equality, and whatever remains is deleted before the remote list is upserted.
			List<JXMember> localMembers = JXEntityFactory.getInstance().getMemberDao().getMembers(groupId);
			List<JXMember> localMembersWithoutOutcast = JXEntityFactory
					.getInstance().getMemberDao().getGroupBlackList(groupId);
			localMembers.removeAll(localMembersWithoutOutcast);

			JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "local  jxmembers without outcast = "
							+ localMembers);
			if (localMembers != null && !localMembers.isEmpty()) {
				localMembers.removeAll(remoteMembers);
				// 将与本地成员信息中不一致的成员删除
				if (!localMembers.isEmpty()) {
					JXEntityFactory.getInstance().getMemberDao()
							.deleteMembers(localMembers);
				}
				// 更新新拉取到的群成员信息对象进数据库
				JXEntityFactory.getInstance().getMemberDao()
						.addOrUpdateMembers(remoteMembers);
			} else {
				JXEntityFactory.getInstance().getMemberDao()
						.addOrUpdateMembers(remoteMembers);
			}

			return remoteMembers;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatMembers", e.getMessage(), e);
			JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "getGroupChatMembers, you don't have enough privileges to get this information", e);
			throw new JXException();
		}
	}
	
	/** 
	 * 从本地获取群成员列表
	 * @param groupId groupId 获取成员列表的群id
	 * @return List<JXMember> 获取除黑名单成员外的所有成员
	 */
	public static List<JXMember> getLocalGroupMembers(String groupId){
		// Reads the group's members from the DAO and drops those with role 2; if the DAO call
		// fails, the result is empty.
		List<JXMember> jxmembers = new ArrayList<JXMember>();
		List<JXMember> jxmemberBlacklist = new ArrayList<JXMember>();
		
		try {
			jxmembers = JXEntityFactory.getInstance().getMemberDao().getMembers(groupId);
			for (JXMember member : jxmembers) {
				if (member.getRole() == 2) {
					jxmemberBlacklist.add(member);
				}
			}
			jxmembers.removeAll(jxmemberBlacklist);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChatMembersFromLocal", e.getMessage(), e);
		}
		return jxmembers;
		
	}
	
	/** 服务器上的搜索公有群 */
	public static List<JXRestGroupChat.SearchGroupChatResult> queryPublicGroupChats(String subject, int startIndex, int numResults) throws JXException{
		// Searches public groups over the REST API rather than XMPP. The limit parameter has the
		// form "start,count": startIndex 0 and numResults 20 give "?type=public&limit=0,20", and a
		// non-empty subject adds "&name=" with the subject URL-encoded as UTF-8.
		try {
			String path = JXEntityFactory.getInstance().getUri().getGroupchatsUrl();
			StringBuilder url = new StringBuilder();
			url.append(JXConfigManager.getInstance().getRequestUrl(path)).append("?type=public&limit=")
			.append(startIndex).append(",").append(numResults);
			if (!TextUtils.isEmpty(subject)) {
				url.append("&name=").append(URLEncoder.encode(subject, "UTF-8"));
			}
			Map<String, String> header = new HashMap<String, String>();
			header.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
			header.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());
			// requestWithRetry issues a GET, and its response body is parsed as a JSON object.
			String json = RequestUtil.requestWithRetry(url.toString(), null, "GET").getContent();
			JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "queryPublicGroupChats", "json:"+json);
			JXRestGroupChat roomResult = new JXRestGroupChat();
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			// A response code other than 200 fails with code 1003. A missing key makes org.json
			// throw JSONException, which is wrapped in JXException.
			if (code != 200) {
				throw new JXException(1003, "queryPublicGroupChats from sever failed.");
			}
			roomResult.setCode(code);
			roomResult.setNumResults(jsonObject.getInt("numResults"));
			roomResult.setStartIndex(jsonObject.getInt("startIndex"));
			roomResult.setTimestamp(jsonObject.getLong("timestamp"));
			roomResult.setOrgName(jsonObject.getString("orgName"));
			roomResult.setAppName(jsonObject.getString("appName"));
			roomResult.setMessage(jsonObject.getString("message"));
			
			JSONArray groupChatArrJson = jsonObject.getJSONArray("groupchats");
			
			List<JXRestGroupChat.SearchGroupChatResult> searchLists = new ArrayList<JXRestGroupChat.SearchGroupChatResult>();
			for (int i = 0; i < groupChatArrJson.length(); i++) {
				JSONObject roomJson = groupChatArrJson.getJSONObject(i);
				JXRestGroupChat.SearchGroupChatResult room = new JXRestGroupChat.SearchGroupChatResult();
				// Each result takes its group id from the groupName key and its subject from the
				// subject key.
				room.groupId = roomJson.getString("groupName");
				room.groupSubject = roomJson.getString("subject");
				searchLists.add(room);
			}
			roomResult.setGroupchats(searchLists);
			return roomResult.getGroupchats();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "queryPublicGroupChats", "queryPublicGroupChats error, name:" + subject, e);
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(e.getMessage());
		}
	}
	
	/**
	 * 注册group监听事件
	 * @param groupEventListener 群事件监听器
	 */
	public void addGroupEventListener(GroupEventListener groupEventListener){
		// A null listener is ignored, and a listener already registered is not added a second
		// time.
		if(groupEventListener == null){
			return;	
		}
		if(!groupEventListeners.contains(groupEventListener)){
			groupEventListeners.add(groupEventListener);
		}		
	}
	
	/**
	 * 移除group监听
	 * @param groupEventListener 群事件监听器
	 */
	public void removeGroupEventListener(GroupEventListener groupEventListener){
		if(groupEventListener == null){
			return;
		}
		groupEventListeners.remove(groupEventListener);
	}
	
	/**
	 * 注册group成员监听事件
	 * @param groupMemberEventListener 群成员事件监听器
	 */
	public void addGroupMemberEventListener(GroupMemberEventListener groupMemberEventListener){
		if(groupMemberEventListener == null){
			return;	
		}
		if(!groupMemberEventListeners.contains(groupMemberEventListener)){
			groupMemberEventListeners.add(groupMemberEventListener);
		}	
		
	}
	
	/**
	 * 移除group成员监听
	 * @param groupMemberEventListener 群成员事件监听器
	 */
	public void removeGroupMemberEventListener(GroupMemberEventListener groupMemberEventListener){
		if(groupMemberEventListener == null){
			return;
		}
		groupMemberEventListeners.remove(groupMemberEventListener);
	}
	
	/** 注册group设置监听事件 */
	public void addGroupSubjectEventListener(GroupSubjectEventListener groupSubjectEventListener){
		if(groupSubjectEventListener == null){
			return;	
		}
		groupSubjectEventListeners.add(groupSubjectEventListener);
	}
	
	public void removeGroupSubjectEventListener(GroupSubjectEventListener groupSubjectEventListener){
		if(groupSubjectEventListener == null){
			return;
		}
		groupSubjectEventListeners.remove(groupSubjectEventListener);
	}
	
	/**
	 * 拿到Muc对象
	 * @param groupId 群id
	 * @return 群对应的MultiUserChat
	 */
	final MultiUserChat getMultiUserChat(String groupId){
		// Accepts either a group id or a full room JID and returns the manager's MultiUserChat for
		// that room.
		String roomId = toMucJid(groupId);
		return multiUserChatManager.getMultiUserChat(roomId);
	}

	/** 获取自己的群聊昵称 */
	public String getChatNickname(String chatId){
		// Reads only the cache; null means the group is not cached or has no nickname yet.
		String chatNickName = null;
		JXGroupChat groupChat = groupCache.get(chatId);
		if (groupChat != null ) {			
			chatNickName = groupChat.getNickName();
		}
		return chatNickName;
	}
	
	/**
	 * 根据用户名获取成员
	 * @param groupId 群id
	 * @param username 成员用户名
	 */
	public static JXMember getMember(String groupId, String username) {
		// Reads only the DAO; the result is null when the member is absent or the DAO throws.
		JXMember member = null;
		try {
			member = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return member;
	}
	
	/** 判断MUC客户端是否joined */
	final boolean isJoined(String groupId) {
		// Returns false instead of throwing when the id is empty, or when the connection or
		// manager is missing or not authenticated.
		if (TextUtils.isEmpty(groupId) || connection == null || !connection.isAuthenticated() || multiUserChatManager == null) {
			return false;
		}
		String mucJid = toMucJid(groupId);
		return multiUserChatManager.getMultiUserChat(mucJid).isJoined();
	}

	/**
	 * An id containing '@' is treated as a full room JID and returned unchanged; a bare id, such
	 * as one made from a timestamp, is turned into the room JID by JIDUtil.
	 */
	final static  String toMucJid(String groupId) {
		if(groupId.contains("@")){
			return groupId;
		}
		return JIDUtil.getJidFromGroupId(groupId);
	}

	private void checkConnection() throws JXException {
		if (null == connection) {
			return;
		}
		// An existing connection that is down or not authenticated fails with code 1009.
		if (!connection.isConnected() || !connection.isAuthenticated()) {
			throw new JXException(1009, " connection is null .");
		}
	}
	
	/** 群成员状态监听（昵称修改、离开、被封禁） */
	private ParticipantStatusAdapter participantStatusListener = new ParticipantStatusAdapter() {
		
		// The participant is the room JID with the old nickname as its resource, and the member
		// whose stored nickname equals that resource supplies the username. If no member matches,
		// nothing is updated or announced. A null member list from the DAO triggers a server
		// refresh.
		@Override
		public void nicknameChanged(String participant, String newName) {
			try {
				String mucId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
				String jid = XmppStringUtils.parseResource(participant);
				List<JXMember> members = JXEntityFactory.getInstance().getMemberDao().getMembers(mucId);
				if (members == null) {
					members = getGroupMembers(mucId);
				}
				String oldnickname = jid;
				String userName = null;
				if (members != null) {
					for (int i=0; i<members.size(); i++) {
						if (members.get(i).getNickName().equals(oldnickname)) {
							userName = members.get(i).getUserName();
							break;
						}	
					}
				}
				
				if (!TextUtils.isEmpty(userName)) {
				JXEntityFactory.getInstance().getMemberDao()
						.updateMemberNickName(mucId, userName, newName);
				JXLog.d(JXLog.Module.groupchat, TAG, "memberStatusListener", "nicknameChanged, groupid ="+mucId+"  participant:"+userName+",newNickname:"+newName);
				for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
					memberEventListener.onNicknameChanged(mucId, userName,
							oldnickname, newName);
				}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "memberStatusListener", e.getMessage(),e);
			}

		}
		
		// Resolves the leaving occupant to a username, then adds a one-shot presence listener to
		// the room. That listener removes itself on the first presence it receives. If that
		// presence is unavailable with status "xOut", it deletes the member record and calls
		// onQuitted.
		@Override
		public void left(final String participant) {
			try {
				final String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
				String nickName = XmppStringUtils.parseResource(participant);
				final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(XmppStringUtils.parseBareJid(participant));
				
				List<JXMember> members = JXEntityFactory.getInstance()
						.getMemberDao().getMembers(groupId);
				if (members == null) {
					members = getGroupMembers(groupId);
				}
				String oldNickname = nickName;
				String userName = null;
				if (members != null) {
					for (int i = 0; i < members.size(); i++) {
						if (members.get(i).getNickName()
								.equals(oldNickname)) {
							userName = members.get(i).getUserName();
							break;
						}
					}
				}
				
				if (!TextUtils.isEmpty(userName)) {
					final String tempUserName = userName;
					multiUserChat.addParticipantListener(new PresenceListener() {
						
						@Override
						public void processPresence(Presence presence) {
							try {								
								// Removal comes first, so the listener runs at most once even if
								// the code below throws.
								multiUserChat.removeParticipantListener(this);
								if(presence.getType() != Presence.Type.unavailable){
									return;
								}	
								
								
								if("xOut".equals(presence.getStatus())){
									JXLog.d(JXLog.Module.groupchat, TAG, "left", "participant:"+participant+" left");
									JXMember tempMember = new JXMember();
									tempMember.setGroupId(groupId);
									tempMember.setUserName(tempUserName);
									JXEntityFactory.getInstance().getMemberDao().removeMember(tempMember);
									for (GroupMemberEventListener memberEventListener : groupMemberEventListeners) {
										memberEventListener.onQuitted(groupId, tempUserName);
									}
								}
																
							} catch (Exception e) {
								JXLog.e(JXLog.Module.groupchat, TAG, "left", e.getMessage(),e);
							}
						}
					});
				}
				
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "left", e.getMessage(),e);
			}

		}
		
		// Kicks are reported through messageKickListener; this callback does nothing.
		@Override
		public void kicked(String participant, String actor, String reason) {
		
		}
		
		@Override
		public void joined(String participant, Presence presence) {
		}

		// Deletes the banned occupant's row by group id and room nickname; no listener is notified
		// here.
		@Override
		public void banned(String participant, String actor, String reason) {
			try {
				String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
				String name = XmppStringUtils.parseResource(participant);
				JXEntityFactory.getInstance().getMemberDao().deleteMember(groupId, name);
				JXLog.e(JXLog.Module.groupchat, TAG, "banned", "banned , name ="+name);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "banned", e.getMessage(),e);
			}
		}
	};
	
	/** 群名称变更监听 */
	private SubjectUpdatedListener subjectUpdatedListener = new SubjectUpdatedListener() {
		
		// Works out who changed the subject from the resource of the participant JID. Only then
		// does it update the cache, the DAO and the conversation title and call onChanged. A
		// resource of "admin" with no matching member is accepted and reported as user "admin";
		// any other unmatched resource is ignored.
		@Override
		public void subjectUpdated(String subject, String participant) {
			try {
				String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils
						.parseBareJid(participant));
				String jid = XmppStringUtils.parseResource(participant);
				List<JXMember> members = JXEntityFactory.getInstance()
						.getMemberDao().getMembers(groupId);
				if (members == null) {
					members = getGroupMembers(groupId);
				}
				String oldNickname = jid;
				String userName = null;
				if (members != null) {
					for (int i = 0; i < members.size(); i++) {
						if (members.get(i).getNickName()
								.equals(oldNickname)) {
							userName = members.get(i).getUserName();
							break;
						}
					}
				}
				
				if (!TextUtils.isEmpty(userName) || (userName == null && jid.equals("admin"))) {
					if (userName == null && jid.equals("admin")) {
						userName = "admin";
					}
					JXGroupChat groupChat = groupCache.get(groupId);
					if (groupChat != null) {
						groupChat.setSubject(subject);
					}
					groupCache.put(groupId, groupChat);
					JXEntityFactory.getInstance().getGroupChatDao().updateGroupSubject(groupId, subject);
					JXEntityFactory.getInstance().getConversationManager()
							.updateSubject(ChatType.GROUP_CHAT, groupId,
									subject);
					for (GroupSubjectEventListener subjectEventListener : groupSubjectEventListeners) {
						subjectEventListener.onChanged(groupId, subject,
								userName);
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "subjectUpdated", e.getMessage(),e);
			}

		}
	};
	
	/** 被邀请入群的监听事件 */
	private InvitationListener invitationListener = new InvitationListener() {
		
		@Override
		public void invitationReceived(XMPPConnection conn, MultiUserChat room,
				String inviter, String reason, String password, Message message) {
			// Rooms on the workgroup domain are skipped, and so are groups already in the cache.
			String roomId = room.getRoom();
			if(roomId.contains(JXConfigManager.workgroupDomain)){
				return;
			}
			String groupId = JIDUtil.getMUCIdFromJid(roomId);
			// Once the cache exists, isExist consults only the cache, so a group stored in the DAO
			// but not cached is treated as new.
			if (isExist(groupId)) {
				return;
			}
			
			if (multiUserChatManager == null) {
				JXLog.w(JXLog.Module.groupchat, TAG, "invitationListener", "invitationReceived but muc manager not init, maybe not connected");
				return;
			}
			
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(room.getRoom());
			
			MUCInvite muc = MUCInvite.from(message);
			String name = ContactManager.toUsername(inviter);
			// The public invite types join only when the room is not yet joined, and an approval
			// also reports onApplicationApproved and returns. Other MUCInvite types always attempt
			// a join. Without a MUCInvite extension no join is made, but the invitation is still
			// reported below.
			if (muc != null) {
				if ("publicInvite".equals(muc.getType())
						|| "publicInviteAccept".equals(muc.getType())) {
					String subject = null;
					try {

						if (!multiUserChat.isJoined()) {							
							join(groupId);
							JXGroupChat localChat = groupCache.get(groupId);
							if (localChat!=null) {
								subject  = localChat.getSubject();
							}
							// An approval ends here, so onInvitationReceived is not also called.
							// If the join threw, control falls through and an invitation is
							// reported instead.
							if ("publicInviteAccept".equals(muc.getType())) {
								for (GroupEventListener  groupEventListener : groupEventListeners) {
									groupEventListener.onApplicationApproved(groupId, name, subject);
								}
								return;
							}
						}
					} catch (Exception e) {
						JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationReceived, can't join public room .", e);
						e.printStackTrace();
					}
				} else {
					try {
						join(groupId);
					} catch (Exception e) {
						JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationReceived, can't join private room .", e);
						e.printStackTrace();
					}
				}
			}
			
			// The subject comes from the room object, then the cache, then a server query, and
			// becomes an empty string if the query fails.
			String subject = multiUserChat.getSubject();
			if (TextUtils.isEmpty(subject)) {
				try {
					JXGroupChat localChat = groupCache.get(groupId);
					if (localChat != null) {
						subject = localChat.getSubject();
					}
					if (TextUtils.isEmpty(subject)) {
						RoomInfo roomInfo = multiUserChatManager.getRoomInfo(room.getRoom());
						subject = roomInfo.getSubject();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationListener getSubject exception.", e);
					subject = "";
				}
			}
			// The member list is refreshed so that the inviter can be shown by nickname; if the
			// refresh fails, the inviter's username is used.
			try {				
				getGroupMembers(groupId);
			} catch (JXException e) {
				JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "get group member  exception.", e);
				e.printStackTrace();
			}
			JXMember member = getMember(groupId, name);
			String nickName = null;
			if (member != null) {
				nickName = member.getNickName();
			}
			if (nickName != null) {
				name = nickName;
			}
			for (GroupEventListener  groupEventListener : groupEventListeners) {
				groupEventListener.onInvitationReceived(groupId, subject, name, reason);
			}
		}
	};
	/** 收到群聊申请监听事件 */
	public ApplyListenter applyListener = new ApplyListenter() {
		
		// Resolves the group and its subject the same way invitationListener does. It then reports
		// "apply" as onApplicationReceived and "unapply" as onApplicationRefused with the reason,
		// and ignores any other type.
		@Override
		public void applyReceived(XMPPConnection conn, MultiUserChat room,
				String applyUser, String type, String reason, Message message) {
			JXLog.d(JXLog.Module.groupchat, TAG, "applyReceived", "get application ,muc = " + room.toString());
			String appGroupId = JIDUtil.getMUCIdFromJid(room.getRoom());
			String name = ContactManager.toUsername(applyUser);
			String subject = room.getSubject();
			if (TextUtils.isEmpty(subject)) {
				try {
					JXGroupChat localChat = groupCache.get(appGroupId);
					if (localChat != null) {
						subject = localChat.getSubject();
					}
					if (TextUtils.isEmpty(subject)) {
						RoomInfo roomInfo = multiUserChatManager
								.getRoomInfo(room.getRoom());
						subject = roomInfo.getSubject();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JXLog.e(JXLog.Module.groupchat, TAG, "applyReceived", "application getSubject exception.", e);
					subject = "";
				}
			}
			JXLog.d(JXLog.Module.groupchat, TAG, "applyReceived", "get application ,application groupsubject = "+subject);

			for (GroupEventListener groupEventListener : groupEventListeners) {
				if ("apply".equals(type)) {
					groupEventListener.onApplicationReceived(appGroupId, name,
							subject);
				} else if ("unapply".equals(type)) {
					groupEventListener.onApplicationRefused(appGroupId, name,
							reason, subject);
				}
			}
		}
	};
	
	/** 
	 * 判断指定群id是否存在
	 * @param mucId 群id
	 * @return 存在返回true
	 */
	public final boolean isExist(String mucId) {

		// The DAO is consulted only when no cache exists; when a cache exists, the presence of the
		// key alone decides.
		if (groupCache == null) {
			if (JXEntityFactory.getInstance().getGroupChatDao()
					.getGroupChat(mucId) != null) {
				return true;
			}
			return false;
		}
		if (groupCache.containsKey(mucId)) {
			return true;
		}
		return false;
	}
	
	/** 重置数据，用于断开连接时的处理 */
	final void resetCache() {
		// Dropping the named cache and clearing cacheLoaded makes the next loadAllGroupChats read
		// from the DAO again.
		CacheManager.removeCache("group_cache");
		if (groupChats != null) {
			groupChats.clear();
		}
		cacheLoaded = false;
	}
	
	/** 释放所有listener资源 */
	final void release() {
		// The listener lists are emptied first, so events arriving during or after teardown reach
		// no app callback. Subject listeners are then removed from every cached room before both
		// caches are dropped.
		if (null != groupEventListeners) {
			groupEventListeners.clear();
		}
		if (null != groupMemberEventListeners) {
			groupMemberEventListeners.clear();
		}
		if (null != groupSubjectEventListeners) {
			groupSubjectEventListeners.clear();
		}
		if (groupCache != null) {
			Set<String> groupIds = groupCache.keySet();
			if (multiUserChatManager != null && groupIds != null && !groupIds.isEmpty()) {
				for (String groupId : groupIds) {
					String mucJid = toMucJid(groupId);
					MultiUserChat muc = multiUserChatManager
							.getMultiUserChat(mucJid);
					if (muc != null) {
						MultiUserChatHelper.removeListeners(muc, subjectUpdatedListener);
					}
				}
			}
			CacheManager.removeCache("group_cache");
			CacheManager.removeCache("groupinfo_cache");
		}

		if (connection != null) {
			connection.removeAsyncStanzaListener(messageInviteListener);
		}
		
		if (multiUserChatManager != null) {
			multiUserChatManager.removeInvitationListener(invitationListener);
			MultiUserChatHelper.removeApplyListenter(connection, applyListener);
		}
		
		this.initialized = false;
	}

	/** 移除缓存中各群聊天室的监听器 */
	final void removeMucListeners() {
		// Performs the same per-room listener removal as release, without touching the caches, the
		// app listeners or the connection listeners.
		if (groupCache != null) {
			Set<String> groupIds = groupCache.keySet();
			if (multiUserChatManager != null && groupIds != null && !groupIds.isEmpty()) {
				for (String groupId : groupIds) {
					String mucJid = toMucJid(groupId);
					MultiUserChat muc = multiUserChatManager
							.getMultiUserChat(mucJid);
					if (muc != null) {
						MultiUserChatHelper.removeListeners(muc, subjectUpdatedListener);
					}
				}
			}
		}
	}
	
	/**
	 * These cache names are the ones that resetCache and release pass to CacheManager.removeCache.
	 */
	private JXGroupChatManager() {
		groupCache = CacheManager.createCache("group_cache");
		groupCache.setExpireTime(-1L);
		groupInfoCache = CacheManager.createCache("groupinfo_cache");
		groupInfoCache.setExpireTime(-1L);
	}
	
	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized JXGroupChatManager getInstance(){
		if(instance == null){
			instance = new JXGroupChatManager();
		}
		return instance;
	}

}
