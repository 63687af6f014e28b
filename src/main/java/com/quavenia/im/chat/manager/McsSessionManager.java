/*
 * Runs the visitor side of customer-service sessions over an XMPP connection through one lazily
 * created instance. Requests enter requestWorkgroup, which joins a workgroup queue; a server
 * invitation then leads to joining a multi-user chat room, recorded in sessionEntries and mirrored
 * in the conversation's session status. Room, queue, presence and message listeners move that
 * status between Waiting, Actived, Agent_Offline, ROBOT_Service and Deactived, and report numeric
 * states and end codes to JXUserSelfQueueListener. Exclusive-agent requests fall back along
 * alternative routes fetched over REST, and REST calls also load the workgroup list and message
 * history. onAuthenticated rejoins cached rooms after a reconnection.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.jivesoftware.smackx.muc.MultiUserChatHelper;
import android.text.TextUtils;

import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXParticipantStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.callback.JXUserStatusListener;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.TimestampExtension;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.mcs.entity.ExclusiveAgent;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.chat.mcs.entity.WorkgroupRoute;
import com.quavenia.im.chat.mcs.packet.HiddenMessageExtension;
import com.quavenia.im.chat.mcs.packet.LeaveMsgExtension;
import com.quavenia.im.chat.mcs.packet.RobotPacket;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.RequestUtil;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import org.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import org.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import org.jivesoftware.smackx.workgroup.packet.MetaDataProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import org.jivesoftware.smackx.workgroup.packet.QueueDetails;
import org.jivesoftware.smackx.workgroup.packet.QueueOverview;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import org.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupQueueListener;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import org.jxmpp.util.XmppStringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCS管理对象
 */
class McsSessionManager {

	/**
	 * Set by the first init call after construction or release; checkConnected guards the methods
	 * that talk to the server.
	 */
	private XMPPConnection connection;
	private MultiUserChatManager multiUserChatManager;
	private WorkGroupManager workGroupManager;
	// status listeners
	private List<JXMcsStatusListener> mcsStatusListeners = new CopyOnWriteArrayList<JXMcsStatusListener>();
	/**
	 * Copy-on-write, so listeners can be added or removed while stanza and queue callbacks on
	 * other threads are iterating to notify them.
	 */
	private List<JXUserSelfQueueListener> userSelfQueueListeners = new CopyOnWriteArrayList<JXUserSelfQueueListener>();
	// cache all session entries
	private List<SessionEntry> sessionEntries = new ArrayList<SessionEntry>();
	/**
	 * Keeps init from registering its listeners twice; release sets it back to false so the next
	 * init registers them again.
	 */
	private boolean initialized = false;
	// session destroy sync lock
	private Object destroyLock = new Object();

	// check conversation lock
	private Object conversationLock = new Object();

	/**
	 * Created on first use by getInstance with a double check under the class lock.
	 */
	private static McsSessionManager instance;

	/**
	 * Maps a skills id to its suborg id. It is filled only by getCustomerServices, so
	 * getSuborgIdByWorkgroup returns null for a skills id that has not been listed by that call
	 * yet.
	 */
	private ConcurrentMap<String, String> workgroupSuborgIds = new ConcurrentHashMap<String, String>();

	/**
	 * Cached thread pool that runs the media downloads started by parseRestMessages, so parsing
	 * history never waits for a file.
	 */
	private ExecutorService executor;

	/**
	 * Maps each main route to its alternative. getAlternativeWorkGroup loads it lazily, and it is
	 * set back to null when a session ends or an exclusive request fails, so the next lookup
	 * fetches it again. Lookups depend on WorkgroupRoute equality.
	 */
	private Map<WorkgroupRoute, WorkgroupRoute> alternativeRoutes = null;

	/**
	 * Cached answer from getExclusiveAgent; reset together with alternativeRoutes, which makes the
	 * next exclusive request ask the server again.
	 */
	private ExclusiveAgent exclusiveAgent = null;

	/**
	 * 默认的专属工作组名称
	 */
	public static String exclusiveWorkgroupName = "exclusive-workgroup";

	/**
	 * Holds the suborg id passed to the latest requestCustomerService call.
	 */
	private String currentSuborgId = null;

	/**
	 * Replaced as a whole by each successful getCustomerServices; findWorkgroup reads display
	 * names from it to give invitations a subject.
	 */
	private List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();

	/**
	 * Private, so getInstance is the only way to obtain the manager; the executor lives as long as
	 * the instance.
	 */
	private McsSessionManager() {
		executor = Executors.newCachedThreadPool();
	}

	/**
	 * The outer null check skips the lock once the instance exists; the inner check stops two
	 * threads that both saw null from building two managers.
	 */
	public static McsSessionManager getInstance() {
		if (instance == null) {
			synchronized (McsSessionManager.class) {
				if (instance == null) {
					instance = new McsSessionManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Wires the manager to a connection. The order matters: chat and workgroup managers come
	 * first, then the invitation and queue listeners, then stored conversations are loaded before
	 * stanza listeners begin to report on them.
	 */
	void init(XMPPConnection connection) {
		// A second call without a release in between does nothing, even with a different
		// connection.
		if (!initialized) {
			initialized = true;
			this.connection = connection;
			multiUserChatManager = MultiUserChatManager
					.getInstanceFor(connection);
			workGroupManager = WorkGroupManager.getInstanceFor(connection);
			workGroupManager.addInvitationListener(invitationListener);
			workGroupManager.addWorkGroupQueueListener(workgroupQueueListener);
			// 加载全部会话
			JXChatManager.getInstance().loadConversations();
			// 异步监听所有robot的presence消息
			StanzaTypeFilter presenceFilter = new StanzaTypeFilter(
					Presence.class);
			StanzaExtensionFilter extensionFilter = new StanzaExtensionFilter(
					"robot", "jx:mcs:robot");
			// Robot presences are handled asynchronously and only when they are presences carrying
			// the robot extension in the mcs robot namespace.
			connection.addAsyncStanzaListener(robotPresenceListener,
					new AndFilter(presenceFilter, extensionFilter));
			// Chat-type messages go synchronously to EndMessageListener, which ignores anything
			// parseRobotChatEndMessage does not recognise.
			MessageTypeFilter filter = (MessageTypeFilter) MessageTypeFilter.CHAT;
			connection.addSyncStanzaListener(new EndMessageListener(), filter);
			// Revoke notices arrive as group chat messages carrying the revoke extension;
			// groupChatFilter applies both conditions.
			connection.addSyncStanzaListener(revokeListener, groupChatFilter);
		}
	}

	/**
	 * 清除所有mcs缓存
	 */
	void release() {
		// Removes the invitation and queue listeners and detaches presenceListener from the room
		// of each cached entry, then drops the route cache and the skills-to-suborg map.
		// sessionEntries itself stays filled; clearAllCache empties it after calling this.
		if (workGroupManager != null) {
			workGroupManager.removeInvitationListener(invitationListener);
			workGroupManager
					.removeWorkGroupQueueListener(workgroupQueueListener);
		}
		if (sessionEntries != null && multiUserChatManager != null) {
			for (int i = 0; i < sessionEntries.size(); i++) {
				MultiUserChatHelper.removeListeners(multiUserChatManager.getMultiUserChat(
						sessionEntries.get(i).roomJid), presenceListener);
			}
		}
		alternativeRoutes = null;
		initialized = false;
		workgroupSuborgIds.clear();
	}

	/**
	 * For each cached session whose conversation is not Deactived and still has a skills id, sends
	 * a departure packet to that workgroup and waits for the reply. A failure is logged so the
	 * remaining sessions are still processed, and the local caches are cleared afterwards.
	 */
	void clearAllCache() {
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "clearAllMcsCache",
				"clearAllMcsCache");
		if (sessionEntries == null)
			return;
		int size = sessionEntries.size();
		for (int i = 0; i < size; i++) {
			SessionEntry entry = sessionEntries.get(i);
			if (entry != null) {
				// The bare session id is the room node; for example "abc@host" gives "abc", and
				// the suborg id is looked up from it.
				String sessionId = getBareSessionId(entry.roomJid);
				String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
				JXConversation conversation = JXChatManager.getInstance()
						.getConversation(suborgId,
								JXMessage.ChatType.CUSTOMER_SERVICE);
				if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived && !TextUtils.isEmpty(conversation.getSkillsId())) {
					try {
						DepartQueuePacket departQueuePacket = new DepartQueuePacket(
								getWorkgroupJid(conversation.getSkillsId()));
						connection.createPacketCollectorAndSend(departQueuePacket).nextResultOrThrow();
					} catch (Exception e) {
						JXLog.e(e.getMessage(), e);
					}
				}
			}
		}
		// Set before release so the next successful authentication does not rejoin rooms that were
		// just left.
		ignoreNextAuth = true;
		release();
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "clearAllMcsCache",
				"connection closed normal ,now clear mcsCache cache.");
		if (sessionEntries != null) {
			sessionEntries.clear();
		}
	}

	/**
	 * Returns the workgroup of a live human session: the conversation must not be Deactived or
	 * ROBOT_Service, must have a skills id and a session id, and its room must report joined.
	 * Otherwise it returns null. Calling it also removes the conversation's unevaluated message,
	 * so it is not a pure query.
	 */
	public JXWorkgroup getJoinedWorkgroup(String suborgId) {
		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "isNeedRequest",
				"suborgId: " + suborgId);
		JXConversation conversation = JXChatManager.getInstance()
				.getConversation(suborgId,
						JXMessage.ChatType.CUSTOMER_SERVICE);
		conversation.removeUnevaluatedMessage();
		if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived
				&& conversation.getSessionStatus() != JXConversation.SessionStatus.ROBOT_Service
				&& !TextUtils.isEmpty(conversation.getSkillsId())) {
			String sessionId = conversation.getSessionId();
			if (!TextUtils.isEmpty(sessionId) && multiUserChatManager != null) {
				String roomJid = toRoomJid(sessionId);
				MultiUserChat chat = multiUserChatManager.getMultiUserChat(roomJid);
				if (chat.isJoined()) {
					// The conversation subject becomes the workgroup's display name here.
					return new JXWorkgroup(conversation.getSkillsId(), conversation.getSubject());
				}
			}
		}
		return null;
	}

	/**
	 * 请求CS
	 * 
	 * @param suborgId
	 *            商家ID
	 * @return 成功或失败
	 */
	synchronized public boolean requestCustomerService(String suborgId) throws JXException {
		// Recorded before the request, so it holds the suborg id even when the request throws.
		this.currentSuborgId = suborgId;
		// Type 2 is a plain customer-service request with no extend data and no target agent.
		return requestWorkgroup(suborgId, 2, null, null);
	}

	synchronized public boolean requestCustomerService(String suborgId, String externalId) throws JXException {
		this.currentSuborgId = suborgId;
		return requestWorkgroup(suborgId, 2, externalId, null);
	}

	synchronized public boolean requestExclusiveCustomerService(String suborgId, String externalId) throws JXException {
		// Same flow as a transfer but with request type 2.
		return doRequestExclusive(suborgId, externalId, false);
	}

	synchronized public boolean transferExclusiveCustomerService(String suborgId, String externalId) throws JXException {
		// Same flow as a request but with transfer type 1.
		return doRequestExclusive(suborgId, externalId, true);
	}

	/**
	 * Tries the exclusive agent's own workgroup first when the agent has both a workgroup id and
	 * an agent id; otherwise it goes straight to the alternative routes. From the exclusive
	 * workgroup, only error 1700 falls back to the alternatives; any other failure clears both
	 * caches and is rethrown.
	 */
	private synchronized boolean doRequestExclusive(String suborgId, String externalId, boolean transfer) throws JXException {
		String tag = "requestExclusiveCustomerService";
		// Served from the cache when a previous call already fetched it, so the REST call happens
		// once per cached agent.
		ExclusiveAgent exclusiveAgent = getExclusiveAgent(suborgId);
		// Only logged; the null or empty agent case is routed to the alternatives below.
		if (exclusiveAgent == null || TextUtils.isEmpty(exclusiveAgent.getAgentId())) {
			JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
					"cannot find exclusiveAgent");
		}
		int type = 2;
		if (transfer) {
			type = 1;
		}
		if (exclusiveAgent != null && !TextUtils.isEmpty(exclusiveAgent.getWorkgroupId()) && !TextUtils.isEmpty(exclusiveAgent.getAgentId())) {
			String exclusiveWorkgroup = exclusiveAgent.getWorkgroupId();
			// The workgroup id is converted by JIDUtil before being passed as the skills id to
			// requestWorkgroup.
			String workgroupName = JIDUtil.getUsernameFromPrefixName(exclusiveWorkgroup);
			try {
				return requestWorkgroup(workgroupName, type, externalId, exclusiveAgent.getAgentId());
			} catch (Exception e) {
				if (e instanceof JXException) {
					JXException jxException = (JXException) e;
					// 1700 is what requestWorkgroup throws when the server has no agent online and
					// offers neither robot nor offline reception.
					if (jxException.getErrorCode() == 1700) {
						return requestAlternativeWorkgroup(externalId, type);
					} else {
						this.exclusiveAgent = null;
						this.alternativeRoutes = null;
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
								" join ExclusiveCustomerService exception");
						throw jxException;
					}
				} else {
					this.exclusiveAgent = null;
					this.alternativeRoutes = null;
					throw new JXException(
							1005,
							"requestExclusiveCustomerService failed, occur server internal error.");
				}
			}
		} else {
			return requestAlternativeWorkgroup(externalId, type);
		}
	}

	/**
	 * Walks a chain of fallbacks. It starts with the route whose main is
	 * appKey_exclusive-workgroup with no agent; each 1700 failure looks up the route whose main
	 * equals the workgroup and agent that just failed. For example, with routes A to B and B to C,
	 * a 1700 on A tries B, a 1700 on B tries C, and a 1700 on C with no route for C ends in error
	 * 1700. Success returns true, and any other error clears the caches and is rethrown.
	 */
	private boolean requestAlternativeWorkgroup(String externalId, int type) throws JXException {
		String tag = "requestAlternativeWrokGroup";
		// Built without the domain part, so only a route whose main workgroupJID is exactly this
		// string and whose agent is absent will match.
		String exclusiveWorkgroupJid = JXConfigManager.getInstance().getAppKey() + "_" + exclusiveWorkgroupName;
		WorkgroupRoute alternativeWorkgroup = getAlternativeWorkGroup(exclusiveWorkgroupJid, null);
		if (alternativeWorkgroup != null) {
			String workgroupJid = alternativeWorkgroup.getWorkgroupJid();
			String agentJid = alternativeWorkgroup.getAgentJid();
			// Left only by returning on success or by throwing.
			while (true) {
				String workgroupName = JIDUtil.getUsernameFromPrefixName(workgroupJid);
				try {
					return requestWorkgroup(workgroupName, type, externalId, agentJid);
				} catch (Exception e) {
					if (e instanceof JXException) {
						JXException jxe = (JXException) e;
						if (jxe.getErrorCode() == 1700) {
							WorkgroupRoute alternative = getAlternativeWorkGroup(workgroupJid, agentJid);
							if (alternative != null) {
								workgroupJid = alternative.getWorkgroupJid();
								agentJid = alternative.getAgentJid();
							} else {
								this.exclusiveAgent = null;
								this.alternativeRoutes = null;
								JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
										"cannot find getAlternativeWorkGroup");
								throw new JXException(
										1700,
										"can't find customer service online in server.");
							}
						} else {
							this.exclusiveAgent = null;
							this.alternativeRoutes = null;
							JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
									" join AlternativeWorkGroup exception");
							throw jxe;
						}
					} else {
						this.exclusiveAgent = null;
						this.alternativeRoutes = null;
						throw new JXException(
								1005,
								"request AlternativeWorkGroup failed, occur server internal error.");
					}
				}
			}
		} else {
			this.exclusiveAgent = null;
			this.alternativeRoutes = null;
			JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
					"cannot find getAlternativeWorkGroup");
			throw new JXException(
					1700,
					"can't find customer service online in server.");
		}
	}

	/**
	 * 请求会话 (建议在工作线程使用)
	 * 
	 * @param skillsId
	 *            渠道
	 * @param type
	 *            1 转接客服，2 请求客服，3 转接机器人
	 * @throws JXException
	 */
	synchronized private boolean requestWorkgroup(String skillsId, int type, String extendData, String agentJid) throws JXException {
		// The tag only labels log lines; type 1 keeps "transferCs".
		String tag = "transferCs";
		if (type == 2) {
			tag = "requestCs";
		} else if (type == 3) {
			tag = "transferRobot";
		}
		// Null when getCustomerServices has not listed this skills id, and every conversation
		// lookup below then receives that null.
		String suborgId = getSuborgIdByWorkgroup(skillsId);
		try {
			checkConnected();
			// State 1 is reported before any network work, so listeners hear of the attempt even
			// when it fails at once.
			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 1, null);
			}
			// A live session on a different skills id is left first, so the user is in at most one
			// human session per suborg.
			JXWorkgroup oldSkillsId = getJoinedWorkgroup(suborgId);
			if (oldSkillsId != null && !oldSkillsId.getMcsId().equals(skillsId)) {// 如果直接请求另外一个技能组，离开原会话
				JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
						"current can't request other workGroup, old = "
								+ oldSkillsId.getMcsId() + ", current :"
								+ skillsId + ", suborgId:" + suborgId);
				String sessionId = JXChatManager.getInstance()
						.getConversation(suborgId,
								JXMessage.ChatType.CUSTOMER_SERVICE)
						.getSessionId();
				if (!TextUtils.isEmpty(sessionId)) {
					String roomJid = toRoomJid(sessionId);
					MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
					try {
						// A failed leave is only logged; the entry is still dropped and the new
						// queue is joined.
						multiUserChat.leave();
					} catch (Exception err) {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
								"request other group, sessionId = " + sessionId);
					}
					// SessionEntry equality compares the room JID only, so the skills id given
					// here has no effect on which entry is removed.
					SessionEntry entry = new SessionEntry(roomJid, skillsId);
					if (sessionEntries != null
							&& sessionEntries.contains(entry))
						sessionEntries.remove(entry);
				}
			}
			// For example appKey "k" and skills id "s" give "k_s@workgroup.<domain>".
			String workgroupJid = getWorkgroupJid(skillsId);
			Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);
			// Returns normally once the queue has been joined; a human session begins later, when
			// invitationListener receives the invitation.
			joinRequestQueue(skillsId, workgroup, type, extendData, agentJid);
			return true;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag,
					"request failed, skillsId:" + skillsId + ", type:" + type,
					e);
			// Maps server errors to codes. service_unavailable or not_authorized first ends any
			// live session, then gives 1832 with offline reception, 1812 with a robot, or 1700.
			// forbidden gives 1840 and internal_server_error gives 1005. JXException passes
			// through, such as 1009 from checkConnected; no response gives 1002; anything else
			// gets a generic JXException.
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if (error == null) {
					throw new JXException("connect failure or server reject this request.");
				}
				if (error.getCondition() == XMPPError.Condition.service_unavailable
						|| error.getCondition() == XMPPError.Condition.not_authorized) {
					String condition = error.getCondition().toString();
					final JXConversation conversation = JXChatManager
							.getInstance().getConversation(suborgId,
									JXMessage.ChatType.CUSTOMER_SERVICE);
					// The skills id is stored even though the request failed, so later lookups on
					// this conversation still see the workgroup that was tried.
					conversation.setSkillsId(skillsId);
					String sessionId = conversation.getSessionId();
					if (!TextUtils.isEmpty(sessionId)) {
						// A session that is still live is left, its entry dropped, and the
						// conversation persisted as Deactived before the failure is reported.
						if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived) { // 上一次会话未结束，立即结束
							try {
								multiUserChatManager.getMultiUserChat(
										toRoomJid(sessionId)).leave();
							} catch (Exception me) {
								JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
										tag, "force robot , leave session failed, sessionId:" + sessionId);
							}
							SessionEntry entry = new SessionEntry(
									toRoomJid(sessionId), skillsId);
							if (sessionEntries.contains(entry)) {
								sessionEntries.remove(entry);
							}
							conversation
									.setSessionStatus(JXConversation.SessionStatus.Deactived);
							JXEntityFactory.getInstance()
									.getConversationManager()
									.updateConversation(conversation);
						}
					}
					// Offline reception is checked before the robot extension, so an error
					// carrying both gives 1832.
					OfflineReceptionExtension offlineReceptionExtension = error.getExtension("offlineReception", "jx:mcs:offlineReception");
					if (offlineReceptionExtension != null) {
						JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag,
								"ext with  offine reception , condition:" + condition);
						throw new JXException(1832, offlineReceptionExtension.getPrompt());
					} else {
						RobotExtension robotExtension = error.getExtension("robot", "jx:mcs:robot");
						if (robotExtension != null) {
							JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag,
									"ext only with robot, condition:" + condition);
							throw new JXException(1812, "can't find customer service online in server, but with robot.");
						} else {
							JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", tag,
									"hasn't robot or leaveMsg ext.");
							throw new JXException(1700, "can't find customer service online in server.");
						}
					}
				} else if (error.getCondition() == XMPPError.Condition.forbidden) {
					// User Limit Exceeded
					throw new JXException(1840,
							"request customer failed, queue User Limit Exceeded.");
				} else if (error.getCondition() == XMPPError.Condition.internal_server_error) {
					throw new JXException(
							1005,
							"request customer failed, occur server internal error.");
				}
				throw new JXException("connect failure or server reject this request.");
			} else if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SmackException.NoResponseException) {
				throw new JXException(1002,
						"request customer service no reponse from server.");
			}
			throw new JXException("connect failure or server reject this request.");
		}
	}

	/**
	 * 转接某个技能组
	 * 
	 * @param skillsId
	 * @throws JXException
	 */
	public void transferToCs(String skillsId) throws JXException {
		// Not synchronized itself, but requestWorkgroup is synchronized on the same instance, so
		// transfers and requests still run one at a time.
		requestWorkgroup(skillsId, 1, null, null);
	}

	public void transferToCs(String skillsId, String extendData) throws JXException {
		requestWorkgroup(skillsId, 1, extendData, null);
	}

	public void transferToRobot(String skillsId) throws JXException {
		// Type 3 makes joinRequestQueue mark the conversation ROBOT_Service before it joins the
		// queue.
		requestWorkgroup(skillsId, 3, null, null);
	}

	/**
	 * Joins the queue and reads the reply type. A RobotPacket reply means a robot takes the user:
	 * the robot username is recorded, the conversation is persisted as ROBOT_Service, and for a
	 * transfer to robot the current room is left. Any other reply clears the robot username and
	 * stores only the skills id, in memory.
	 */
	private void joinRequestQueue(String skillsId, Workgroup workgroup, int type, String extendData, String agentJid)
			throws XMPPException, SmackException {
		Map<String, String> userProperties = new HashMap<>();
		// The only user property sent is the full JID of the connected user.
		userProperties.put("username", connection.getUser());
		workgroup.setRquestAccepted();

		// save skills id
		String suborgId = getSuborgIdByWorkgroup(skillsId);
		JXConversation conversation = JXChatManager
				.getInstance().getConversation(suborgId,
						JXMessage.ChatType.CUSTOMER_SERVICE);
		// Set before joining, so a transfer to robot shows ROBOT_Service even if joinQueue throws.
		if (type == 3) {
			conversation
					.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);
		}
		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue",
				"extendData=" + extendData);
		IQ iq = workgroup.joinQueue(userProperties, null, type, JXConfigManager
				.getInstance().getChannel(), extendData, agentJid);
		// 根据返回IQ类型,判断是否有robot
		if (iq instanceof RobotPacket) {
			RobotPacket robotPacket = (RobotPacket) iq;
			// Stored globally; exitCsConversation skips leaving a room while a robot username is
			// set.
			JXChatManager.getInstance().setRobotUsername(robotPacket.username);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue",
					"with robot, type:" + type);
			conversation.setSkillsId(skillsId);
			conversation
					.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);
			JXEntityFactory.getInstance().getConversationManager()
					.updateConversation(conversation);
			// 如果是转接机器人，先离开客服会话
			if (type == 3) {
				String sessionId = conversation.getSessionId();
				if (!TextUtils.isEmpty(sessionId)) {
					String roomJid = toRoomJid(sessionId);
					try {
						multiUserChatManager.getMultiUserChat(roomJid).leave();
					} catch (Exception me) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								"joinRequestQueue",
								"force robot , leave session failed, sessionId:"
										+ sessionId, me);
					}
					SessionEntry entry = new SessionEntry(roomJid, skillsId);
					if (sessionEntries != null
							&& sessionEntries.contains(entry))
						sessionEntries.remove(entry);
				}
			}
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				// State 3 carries the robot's nickname.
				userSelfQueueListener.onUserSelfStatus(skillsId, 3,
						robotPacket.nickname);
			}
		} else {
			// Cleared so exitCsConversation treats the next session as human.
			JXChatManager.getInstance().setRobotUsername((String) null);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue",
					"with customer service, type:" + type);
			conversation.setSkillsId(skillsId);
		}
	}

	/**
	 * Ends or cancels a session. inSession false cancels waiting and requires the Waiting status,
	 * otherwise it throws 1811. When a human room is live, inSession without leaveOnly ends the
	 * session, and any other combination only leaves the room. The conversation is then persisted
	 * as Deactived, and listeners receive end code 1822 for a cancel or 1833 for an ended session;
	 * leaveOnly within a session notifies nothing.
	 */
	synchronized public void exitCsConversation(String skillsId,
			boolean inSession, boolean leaveOnly) throws JXException {
		checkConnected();
		String workgroupJid = getWorkgroupJid(skillsId);
		String suborgId = getSuborgIdByWorkgroup(skillsId);
		final JXConversation conversation;
		if (!inSession) { // 没加入会话，退出排队
			// The status check runs under conversationLock so it cannot interleave with the
			// invitation and presence handlers that change the same status.
			synchronized (conversationLock) {
				conversation = JXChatManager.getInstance().getConversation(suborgId,
						JXMessage.ChatType.CUSTOMER_SERVICE);
				if (conversation.getSessionStatus() != JXConversation.SessionStatus.Waiting) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							"cancelWait", "session status not in waiting.");
					throw new JXException(
							1811,
							"user not in waiting can't cancel wait!");
				}
			}
			try {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
						"cancelWait", "exit conversation departQueue...");
				// A failed departure is only logged; the local state still moves to Deactived
				// below.
				workGroupManager.getWorkgroup(workgroupJid).departQueue();
			} catch (Exception err) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
						"cancelWait", "departQueue exception.", err);
			}
		} else {
			conversation = JXChatManager.getInstance()
					.getConversation(suborgId,
							JXMessage.ChatType.CUSTOMER_SERVICE);
		}
		workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
		String sessionId = conversation.getSessionId();
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager",
				"cancelWait",
				"exitCsConversation conversation:" + conversation);
		// 如果不是机器人，也不是已结束，需要去退出会话
		if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived
				&& TextUtils
				.isEmpty(JXChatManager.getInstance().getRobotUsername()) && !TextUtils.isEmpty(sessionId)) {
			String roomJid = toRoomJid(sessionId);
			SessionEntry entry = new SessionEntry(roomJid, skillsId);
			MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(roomJid);
			try {
				if (inSession && !leaveOnly) { // 如果已经进入了会话，并且不是暂时离开会话，主动结束会话
					MultiUserChatHelper.endSession(connection, multiUserChat);
				} else {
					MultiUserChatHelper.leaveOut(connection, multiUserChat);
				}
			} catch (SmackException.NotConnectedException e) {
				JXLog.e(JXLog.Module.mcs,
						"JXMcsUserManager", "cancelWait",
						"leaveOut exception, sessionId:" + sessionId, e);
				// 1009 means the connection was lost; the entry stays cached and the status below
				// is not changed because the method exits here.
				throw new JXException(
						1009,
						"not connected server.");
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs,
						"JXMcsUserManager", "cancelWait",
						"leaveOut exception,sessionId:" + sessionId, e);
				throw new JXException(
						9999,
						"cancel session exception sessionId=" + sessionId);
			}
			// Reached only when ending or leaving succeeded.
			sessionEntries.remove(entry);
		}
		// Persist failures are logged and swallowed so listeners below are still told that the
		// session ended.
		try {
			conversation
					.setSessionStatus(JXConversation.SessionStatus.Deactived);
			JXEntityFactory.getInstance().getConversationManager()
					.updateConversation(conversation);
			JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
					"cancelWait", "conversation change to deactive.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
					"cancelWait", "updateMucStatus exception, skillsId:"
					+ skillsId + ", sessionID:" + sessionId, e);
		}
		if (!inSession) {
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
				userSelfQueueListener.onEnded(skillsId, 1822);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		} else {
			if (!leaveOnly) {
				for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
					userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
					userSelfQueueListener.onEnded(skillsId, 1833);
					exclusiveAgent = null;
					alternativeRoutes = null;
				}
			}
		}
	}

	// query customer service
	public List<JXWorkgroup> getCustomerServices(String suborgId)
			throws JXException {
		try {
			checkConnected();
			List<JXWorkgroup> result = new ArrayList<JXWorkgroup>();
			String restUrl = JXUri.getWorkgroupsUrl();
			restUrl = JXConfigManager.getInstance()
					.getRequestUrl(restUrl);
			// The suborg id is appended without encoding, as is the optional channel.
			restUrl += "?suborgId=" + suborgId;
			String channel = JXConfigManager.getInstance().getChannel();
			if (!TextUtils.isEmpty(channel)) {
				restUrl = restUrl + "&appChannel=" + channel;
			}

			// refresh token and retry (the second time)
			int httpRetryTimes = 2;
			JXResponseEntity responseEntity;
			int statusCode;
			String resultJson = null;
			boolean requestSuccess = false;
			for (int i = 1; i <= httpRetryTimes && !requestSuccess; i++) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
				// The token is read on each attempt, so the second attempt uses the refreshed one.
				String token = JXEntityFactory.getInstance().getSession()
						.getToken();
				headers.put(JXHttpConfig.XTOKEN, token);
				responseEntity = JXHttpClient.getInstance().execute(restUrl,
						headers, null, "GET");
				statusCode = responseEntity.getCode();
				resultJson = responseEntity.getContent();
				if (statusCode != 200) {
					JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
							"getCustomerServices",
							"http response status code:" + statusCode);
					if (statusCode == 401 && i <= 1) {
						JXLog.i(JXLog.Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						// Thrown without a code; the catch below rethrows a JXException unchanged.
						throw new JXException();
					}
				} else {
					requestSuccess = true;
					JSONObject jsonObj = new JSONObject(resultJson);
					int code = jsonObj.getInt("code");
					if (200 == code) {
						JSONArray array = jsonObj.getJSONArray("workgroups");
						for (int index = 0; index < array.length(); index++) {
							JSONObject workgroup = array.getJSONObject(index);
							String skillsId = workgroup
									.getString("workgroupName");

							// Entries named exactly "exclusive-workgroup" are left out of the
							// result and the suborg map. The literal is compared here, not the
							// exclusiveWorkgroupName field.
							if (TextUtils.isEmpty(skillsId) || !skillsId.equals("exclusive-workgroup")) {
								String name = workgroup.getString("displayName");
								JXWorkgroup workgroupInfo = new JXWorkgroup(skillsId, name);
								result.add(workgroupInfo);
								workgroupSuborgIds.put(skillsId, suborgId);
							}
						}
						this.workgroups.clear();
						this.workgroups.addAll(result);
						JXConfigManager.getInstance().fetchQuickQuestions(suborgId);
						JXConfigManager.getInstance().fetchSatisfication(suborgId);
						// Ends the retry loop right after success; requestSuccess would also have
						// ended it.
						break;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"get customer service error , rest response code:" + code);
						throw new JXException();
					}
				}
			}
			return result;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "getCustomerServices",
					"get customer services list occur error.", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				// A timeout becomes 1002; any other non-JX failure, such as a JSON parse error,
				// gets a generic JXException.
				if (e instanceof SocketTimeoutException) {
					throw new JXException(
							1002,
							"get customer services group timeout.");
				}
				throw new JXException(
						"get customer services group failed.");
			}
		}
	}

	/**
	 * Prefixes the app key and adds the workgroup subdomain; for example appKey "k" with skills id
	 * "s" gives "k_s@workgroup." followed by the configured domain.
	 */
	private static String getWorkgroupJid(String skillsId) {
		skillsId = JXConfigManager.getInstance().getAppKey() + "_" + skillsId;
		return skillsId + "@workgroup." + JXConfigManager.domain;
	}

	/**
	 * Returns the text before the first '@'. A string with no '@' makes indexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	private static String getBareSessionId(String roomJid) {
		int indexOf = roomJid.indexOf("@");
		return roomJid.substring(0, indexOf);
	}

	/**
	 * Inverse of getBareSessionId for rooms on the configured workgroup domain.
	 */
	private static String toRoomJid(String sessionId) {
		return sessionId + "@" + JXConfigManager.workgroupDomain;
	}

	/**
	 * Null is ignored and a listener already present is not added twice, so each is notified once
	 * per event.
	 */
	public void addStatusListener(JXMcsStatusListener listener) {
		if (listener == null) {
			return;
		}
		if (!mcsStatusListeners.contains(listener)) {
			mcsStatusListeners.add(listener);
		}
	}

	public void removeStatusListener(JXMcsStatusListener listener) {
		if (listener == null) {
			return;
		}
		mcsStatusListeners.remove(listener);
	}

	/**
	 * Null is ignored and a listener already present is not added twice.
	 */
	public void addUserSelfListener(JXUserSelfQueueListener listener) {
		if (listener == null) {
			return;
		}
		if (!userSelfQueueListeners.contains(listener)) {
			userSelfQueueListeners.add(listener);
		}
	}

	public void removeUserSelfListener(JXUserSelfQueueListener listener) {
		if (listener == null) {
			return;
		}
		userSelfQueueListeners.remove(listener);
	}

	/**
	 * Starts true, so the first authentication after construction does not rejoin anything;
	 * clearAllCache sets it back to true.
	 */
	private boolean ignoreNextAuth = true; // 首次认证时跳过

	/**
	 * 重新认证成功后，重新加入缓存中的会话
	 * 
	 * @param connection
	 */
	void onAuthenticated(final XMPPConnection connection) {
		if (ignoreNextAuth) {
			ignoreNextAuth = false;
			return;
		}
		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "connection auth success.");
		for (JXUserSelfQueueListener queueListener : userSelfQueueListeners) {
			queueListener.onUserSelfStatus(null, 8, null);
		}
		if (sessionEntries == null)
			return;
		// The size is read once, so entries added while rejoining are not visited in this pass.
		int size = sessionEntries.size();
		for (int i = 0; i < size; i++) {
			SessionEntry entry = sessionEntries.get(i);
			if (entry != null) {
				String sessionId = getBareSessionId(entry.roomJid);
				String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
						"rejoinAfterAuthed", "rejoin sessionId=" + sessionId
								+ ", suborgId=" + suborgId);
				JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId,
						JXMessage.ChatType.CUSTOMER_SERVICE);
				// Waiting is not carried over a reconnection; this change is not persisted.
				if (conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting) {
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					continue;
				} else if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived || conversation.getSessionStatus() == JXConversation.SessionStatus.ROBOT_Service) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							"rejoinAfterAuthed",
							"check session status, sessionId:" + sessionId + ", last session is deactived or robot.");
					continue;
				}
				if (TextUtils.isEmpty(sessionId)) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							"rejoinAfterAuthed", "sessionId is empty, ignore join, conversation:" + conversation);
					continue;
				}
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
						"rejoinAfterAuthed", "join session : " + sessionId);
				String roomJid = toRoomJid(sessionId);
				// 先设置监听器再加入房间
				MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
				// Listeners are attached before join so presences sent while joining are not
				// missed.
				MultiUserChatHelper.addUserStatusListener(multiUserChat, userStatusListener);
				MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
				multiUserChat.addParticipantListener(presenceListener);
				// join a room
				try {
					try {
						synchronized (conversationLock) {
							// Agent_Offline until participantStatusListener sees an agent join and
							// sets Actived.
							conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);
							// The room nickname is the username part of the connected user's JID.
							multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
							conversation.setSessionId(sessionId);
							SessionEntry sessionEntry = new SessionEntry(roomJid, conversation.getSkillsId());
							if (!sessionEntries.contains(sessionEntry)) {
								sessionEntries.add(sessionEntry);
							}
						}
					} catch (SmackException.NoResponseException err) {
						// Retried once on no response; a second failure reaches the outer catch
						// and ends the session.
						synchronized (conversationLock) { // 无响应时再加入一次
							multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
							SessionEntry sessionEntry = new SessionEntry(roomJid, conversation.getSkillsId());
							if (!sessionEntries.contains(sessionEntry)) {
								sessionEntries.add(sessionEntry);
							}
						}
					}
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
							"rejoinAfterAuthed", "join session failed!", e);
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager()
							.updateConversation(conversation);
					multiUserChat.removeParticipantListener(presenceListener);
					MultiUserChatHelper.removeUserStatusListener(multiUserChat, userStatusListener);
					MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
					JXLog.e(JXLog.Module.mcs,
							"JXMcsUserManager", "rejoinAfterAuthed",
							"join failed, session:" + sessionId, e);
					for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
						// 进入会话失败，结束
						listener.onUserSelfStatus(conversation.getSkillsId(), 6, conversation.getSubject());
						listener.onEnded(conversation.getSkillsId(), 1820);
						exclusiveAgent = null;
						alternativeRoutes = null;
					}
				}
			}
		}
	}

	/**
	 * Sends a message whose only content is the hidden-message extension into the room;
	 * invitationListener calls it right after joining. Send errors are logged and not passed on.
	 */
	private void sendHiddenMessage(MultiUserChat muc) {
		if (connection != null) {
			try {
				Message message = new Message();
				HiddenMessageExtension hiddenExt = new HiddenMessageExtension();
				message.addExtension(hiddenExt);
				muc.sendMessage(message);
			} catch (Exception ex) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden",
						"send hidden message error, session:" + getBareSessionId(muc.getRoom()), ex);
			}
		} else {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden",
					"connection is null, session:" + getBareSessionId(muc.getRoom()));
		}
	}

	/**
	 * 根据会话ID获取相应的房间对象
	 *
	 * @param sessionId 会话ID
	 * @return 相应的房间对象
	 */
	MultiUserChat getRoomChat(String sessionId) {
		return multiUserChatManager.getMultiUserChat(toRoomJid(sessionId));
	}

	/**
	 * Throws 1009 when the connection is missing, disconnected, or not yet authenticated; callers
	 * rely on it before any server call.
	 */
	private void checkConnected() throws JXException {
		if (connection == null) {
			throw new JXException(1009,
					" connection is null .");
		}
		if (!connection.isConnected() || !connection.isAuthenticated()) {
			throw new JXException(1009,
					" connection is null .");
		}
	}

	/**
	 * Linear search by room JID that returns the first match, or null when none exists.
	 */
	public SessionEntry findSessionEntry(String roomJid) {
		if (sessionEntries == null)
			return null;
		for (int i = 0; i < sessionEntries.size(); i++) {
			if (sessionEntries.get(i).roomJid.equals(roomJid)) {
				return sessionEntries.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches group chat messages that carry the "sp" element in the revoke namespace.
	 */
	private final AndFilter groupChatFilter = new AndFilter(MessageTypeFilter.GROUPCHAT,
			new StanzaExtensionFilter("sp", "urn:xmpp:revoke"));

	/**
	 * Handles a revoke notice for a customer-service room. It scans the conversation's messages
	 * from newest to oldest for the revoked id, marks that message REVOKE, persists the status
	 * when config enables it, removes it from the list and sends a revoke event. Scanning stops at
	 * the first match; a notice with no extension or an empty id is ignored, and any failure is
	 * logged.
	 */
	private final StanzaListener revokeListener = new StanzaListener() {
		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			String TAG = "revokeMessageListener.processPacket";
			if (packet instanceof Message) {
				Message message = (Message) packet;
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", TAG, "received revoke message =" + message);
				try {
					RevokeExtension ext = message.getExtension("sp", "urn:xmpp:revoke");
					if (ext == null || TextUtils.isEmpty(ext.getMessageId())) {
						return;
					}
					// The sender is the room, so its node gives the session id that maps to the
					// suborg.
					String sessionId = getBareSessionId(message.getFrom());
					String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
					JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
					List<JXMessage> messages = conversation.getMessageList();
					int size = messages.size();
					for (int i = size - 1; i >= 0; i--) {
						JXMessage item = messages.get(i);
						if (item.getMessageId().equals(ext.getMessageId())) {
							item.setStatus(JXMessage.Status.REVOKE);
							// Compared before removal, so this holds when the revoked message was
							// the newest one shown.
							if (i == messages.size() -1) {
								// The conversation preview is replaced with a fixed notice text.
								conversation.setBody("\u201c\u4f60\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f\u201d");
							}
							if (JXConfigManager.getInstance().isEnabled()) {
								JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(item);
							}
							conversation.removeMessage(item.getMessageId());
							JXEventNotifierManager.getInstance().sendMessageRevokeEvent(item);
							break;
						}
					}
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", TAG, "process revoke message exception =" + e.getMessage(), e);
				}
			}
		}
	};

	/**
	 * Reacts to a workgroup invitation into a room. The session-to-suborg mapping is stored first
	 * so every later lookup by session id resolves. An already joined room only repeats its state:
	 * 4 with the stored agent nickname when Actived, otherwise 2. Otherwise the room is joined
	 * under conversationLock, with one retry on no response.
	 */
	private WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener() {
		@Override
		public void invitationReceived(WorkgroupInvitation invite) {
			String groupChatName = invite.getGroupChatName();
			String workgroupName = invite.getWorkgroupName();
			String skillsId = extractSkillsId(workgroupName);
			String sessionId = getBareSessionId(groupChatName);
			String suborgId = invite.getSuborgId();
			final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(groupChatName);

			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
					"received suborgId=" + suborgId + ", sessionId:"
							+ sessionId + ", skillsId=" + skillsId);
			// Must run before any getSuborgId lookup for this session in other handlers.
			JXChatManager.getInstance().putSuborgId(sessionId, suborgId);
			if (multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
						"session is joined, ignore rejoin, sessionId:" + sessionId);
				final JXConversation conversation = JXChatManager
						.getInstance().getConversation(suborgId,
								JXMessage.ChatType.CUSTOMER_SERVICE);
				conversation.setSkillsId(skillsId);
				// Actived means an agent has already joined, so state 4 is repeated with the
				// stored nickname.
				if (conversation.getSessionStatus() == JXConversation.SessionStatus.Actived) {
					String nickname = null;
					SessionEntry entry = findSessionEntry(groupChatName);
					if (entry != null) {
						nickname = entry.nickname;
						conversation.setNickname(entry.nickname);
					}
					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onUserSelfStatus(skillsId, 4, nickname);
					}
				} else {
					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onUserSelfStatus(skillsId, 2, null);
					}
				}
				return;
			}
			// Held across the join and the status updates so onAuthenticated and the participant
			// handlers see a consistent status and entry list.
			synchronized (conversationLock) {
				// Created before joining, but added to sessionEntries only after a successful
				// join.
				SessionEntry entry = new SessionEntry(groupChatName, skillsId);
				try {
					MultiUserChatHelper.addUserStatusListener(multiUserChat, userStatusListener);
					MultiUserChatHelper.addParticipantStatusListener(multiUserChat, participantStatusListener);
					multiUserChat.addParticipantListener(presenceListener);
					// join a room
					try {
						multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
					} catch (SmackException.NoResponseException err) {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
								"invitation", "join session :" + sessionId + " no response, now rejoin.");
						multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
					}
					// send a hidden message
					sendHiddenMessage(multiUserChat);
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
							"skillsId:" + skillsId + ",sessionID:" + sessionId);
					try {
						final JXConversation conversation = JXChatManager
								.getInstance().getConversation(suborgId,
										JXMessage.ChatType.CUSTOMER_SERVICE);
						conversation.setSkillsId(skillsId);
						conversation.setSessionId(sessionId);
						String subject = null;
						// Null subject when the cached workgroup list lacks this skills id.
						if (findWorkgroup(skillsId) != null) {
							subject = findWorkgroup(skillsId).getDisplayName();
						}
						// A "recall" invitation moves a robot session to a human agent, so it goes
						// straight to Actived with state 5; any other invitation puts the user in
						// Waiting with state 2.
						if ("recall".equals(invite.getType()))
						{
							JXChatManager.getInstance().setRobotUsername(
									(String) null);
							// 机器人转接客服
							conversation
									.setSessionStatus(JXConversation.SessionStatus.Actived);
							conversation.setSessionId(sessionId);
							// The returned count is logged only.
							int updateMsgCount = JXEntityFactory.getInstance().getConversationDao()
									.updateSessionStatus(suborgId, sessionId, JXConversation.SessionStatus.Actived);
							JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "recall Actived updateMcsSession count:" + updateMsgCount);
							for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
								userSelfQueueListener.onUserSelfStatus(
										extractSkillsId(workgroupName), 5,
										subject);
							}
						}
						else {
							conversation
									.setSessionStatus(JXConversation.SessionStatus.Waiting);
							conversation.setSessionId(sessionId);
							JXEntityFactory.getInstance()
									.getConversationManager().updateConversation(conversation);
							for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
								userSelfQueueListener.onUserSelfStatus(
										extractSkillsId(workgroupName), 2,
										subject);
							}
						}
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								"invitation",
								"db updateMucStatus exception.", e);
					}
					if (!sessionEntries.contains(entry)) {
						sessionEntries.add(entry);
					}
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
							"invitation", "join session failed!", e);
					MultiUserChatHelper.removeParticipantStatusListener(multiUserChat, participantStatusListener);
					MultiUserChatHelper.removeUserStatusListener(multiUserChat, userStatusListener);
					multiUserChat.removeParticipantListener(presenceListener);
					try {
						final JXConversation conversation = JXChatManager
								.getInstance().getConversation(suborgId,
										JXMessage.ChatType.CUSTOMER_SERVICE);
						conversation.setSessionId(sessionId);
						conversation
								.setSessionStatus(JXConversation.SessionStatus.Deactived);
						JXEntityFactory.getInstance()
								.getConversationManager().updateConversation(conversation);
					} catch (Exception err) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								"invitation",
								"update session state deactive failed, skillsId;"
										+ skillsId + ",sessionID:" + sessionId, e);
					}
					try {
						JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
								"invitation",
								"exit conversation departQueue...");
						workGroupManager.getWorkgroup(workgroupName)
								.departQueue();
					} catch (Exception err) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								"invitation",
								"exit conversation departQueue exception.", e);
					} finally {
						// Runs in finally so it happens whether departQueue succeeds or throws.
						workGroupManager.getWorkgroup(workgroupName).setRquestAccepted();
					}
					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
						userSelfQueueListener.onEnded(skillsId, 1820);
						exclusiveAgent = null;
						alternativeRoutes = null;
					}
				}
			}
		}
	};

	/**
	 * Only position updates and departures are handled; wait time and joined events are ignored.
	 */
	private WorkGroupQueueListener workgroupQueueListener = new WorkGroupQueueListener() {

		@Override
		public void queueWaitTimeUpdated(String workgroupJid, int waitTime) {
		}

		@Override
		public void queuePositionUpdated(String workgroupJid, int position) {
			// Converts the workgroup JID to the skills id listeners know, using extractSkillsId.
			String skillsId = extractSkillsId(workgroupJid);
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onUserSelfQueueUpdate(skillsId, position);
			}
		}

		@Override
		public void joinedQueue(String workgroupJid) {
		}

		// The first departure seen for a Workgroup object only sets its flag and returns without
		// notifying anyone. A later departure leaves the room with inSession and leaveOnly set,
		// which notifies nobody, then reports state 6 and end code 1823 from here. If that fails,
		// the conversation is persisted as Deactived under conversationLock and listeners are
		// still told.
		@Override
		public void departedQueue(String workgroupJid) {
			String skillsId = extractSkillsId(workgroupJid);
			String suborgId = getSuborgIdByWorkgroup(skillsId);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "queueListener", "departedQueue, skillsId:" + skillsId + ", suborgId=" + suborgId);
			try {
				Workgroup team = workGroupManager.getWorkgroup(workgroupJid);
				if (!team.isIsdepartFromServer()) {
					team.setIsdepartFromServer(true);
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							"queueListener", "set is depart from server");
					return;
				}
				// leaveOnly true stops exitCsConversation from ending the session on the server
				// and from notifying, so only the 1823 notice below reaches listeners.
				exitCsConversation(skillsId, true, true);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "queueListener",
						"departedQueue, skillsId:" + skillsId, e);
				synchronized (conversationLock) {
					JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
				}
			}
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
				userSelfQueueListener.onEnded(skillsId, 1823);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		}
	};

	/**
	 * Follows other participants in joined rooms: an agent joining makes the session Actived, and
	 * the last other participant leaving with an unavailable presence makes it Agent_Offline.
	 */
	private JXParticipantStatusListener participantStatusListener = new JXParticipantStatusListener() {

		/**
		 * 人员进入
		 */
		@Override
		public void joined(final String participant, Presence presence) {
			// The resource of an occupant JID is its room nickname; the user's own nickname is
			// compared as appKey_currentUsername.
			String username = XmppStringUtils.parseResource(participant);
			if (username.equals(JXConfigManager.getInstance().getAppKey() + "_"
					+ JXEntityFactory.getInstance().getSession()
							.getCurrentUsername())) { // ignore self enter
				return;
			}
			String jid = XmppStringUtils.parseBareJid(participant);
			String sessionId = getBareSessionId(jid);
			String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joined",
					"has other user incoming session:" + sessionId
							+ ", username:" + username + ", suborgId="
							+ suborgId);
			final JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId,
					JXMessage.ChatType.CUSTOMER_SERVICE);
			// Actived is persisted for any other participant who joins, before the presence status
			// is checked.
			synchronized (conversationLock) {
				conversation.setSessionId(sessionId);
				conversation.setSessionStatus(JXConversation.SessionStatus.Actived);
				JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
				JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined", "has customer service join session. conversaton convert to actived,conversation:" + conversation);
			}
			// A presence with status "member" updates the status but sends no notice; otherwise
			// the agent's nick is taken from the MUC item and stored on both the conversation and
			// the cached entry.
			if (!"member".equals(presence.getStatus())) {
				// joined session, notice user that the session is incoming now
				MUCUser item = MUCUser.from(presence);
				String agentname = null;
				MUCItem mucItem = item != null ? item.getItem() : null;
				if (mucItem != null) {
					agentname = mucItem.getNick();
					JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined", "agent nick=" + agentname);
					SessionEntry e = findSessionEntry(jid);
					if (e != null) {
						conversation.setNickname(agentname);
						e.nickname = agentname;
					}
				}
				for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
					userSelfQueueListener.onUserSelfStatus(
							conversation.getSkillsId(), 4, agentname);
				}
			}
		}

		/**
		 * 人员离开
		 */
		@Override
		public void left(String participant) {
			String jid = XmppStringUtils.parseBareJid(participant);
			final String sessionId = getBareSessionId(jid);
			final MultiUserChat multiUserChat = multiUserChatManager
					.getMultiUserChat(jid);
			final String username = XmppStringUtils.parseResource(participant);
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left",
					"has member left sessionId:" + sessionId + ", username:"
							+ username);
			if (username.equals(JXConfigManager.getInstance().getAppKey() + "_"
					+ JXEntityFactory.getInstance().getSession()
							.getCurrentUsername())) { // ignore self leave
				return;
			}
			// Read after the departure, so a count above one means the room still has someone
			// besides the user.
			int occupantsCount = multiUserChat.getOccupantsCount();
			final String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
					"memberStatusListener",
					"participant leaveOut, username:" + username
							+ ", occupantsCount=" + occupantsCount
							+ ", sessionId=" + sessionId + ", suborgId="
							+ suborgId);

			if (occupantsCount > 1) { // 如果房间中还有其他成员
				return;
			}

			// Registers a one-shot listener that removes itself on the next room presence of any
			// type; only an unavailable presence whose status is not "xOut" marks the session
			// Agent_Offline and calls onMcsOffline.
			multiUserChat.addParticipantListener(new PresenceListener() {
				@Override
				public void processPresence(Presence presence) {
					multiUserChat.removeParticipantListener(this);
					// The id passed to onMcsOffline comes from the conversation DAO, keyed by this
					// session id.
					String sessionID = JXEntityFactory.getInstance().getConversationDao()
						.getSessionId(sessionId);
					if (presence.getType() == Presence.Type.unavailable) {
						if (!"xOut".equals(presence.getStatus())) { // xOut 表示签退
							synchronized (conversationLock) {
								JXLog.d(JXLog.Module.mcs,
										"JXMcsUserManager", "left",
										"participant offline, username:" + username);
								final JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId,
										JXMessage.ChatType.CUSTOMER_SERVICE);
								if (conversation != null) {
									JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left", "conversation change to Agent_Offline.");
									conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);
									JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
								}
								for (JXMcsStatusListener listener : mcsStatusListeners) {
									listener.onMcsOffline(sessionID);
								}
							}
						}
					}
				}
			});
		}

		/**
		 * 昵称修改
		 */
		@Override
		public void nicknameChanged(String participant, String newNickname) {
		}

		/**
		 * 被客服踢出
		 */
		@Override
		public void kicked(String participant, String actor, String reason) {
			// Only logs, then clears the evaluated flag on the customer-service conversation
			// returned for a null suborg id.
			String username = XmppStringUtils.parseResource(participant);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "kick", "nick=" + username + ", reason=" + reason + ", actor:" + actor);
			JXConversation conversation = JXChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
			if (conversation == null)
				return;
			conversation.setEvaluated(false);
		}

		/**
		 * 被客服封禁
		 */
		@Override
		public void banned(String participant, String actor, String reason) {
		}
	};

	/**
	 * 进入会话后的房间监听器
	 */
	private PresenceListener presenceListener = new PresenceListener() {
		@Override
		public void processPresence(Presence presence) {
			// Only presences with a MUC user element that carries a destroy child are handled;
			// anything else returns at once.
			MUCUser user = MUCUser.from(presence);
			if (user == null)
				return;
			Destroy destroy = user.getDestroy();
			if (destroy == null)
				return;
			String fromJid = presence.getFrom();
			String roomJid = XmppStringUtils.parseBareJid(fromJid);
			String sessionId = getBareSessionId(roomJid);
			String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "destroy session :" + sessionId + ",suborgId=" + suborgId);
			// destroyLock serialises handling when several rooms are destroyed at nearly the same
			// time.
			synchronized (destroyLock) {
				String sessionID = JXEntityFactory.getInstance().getConversationDao().getSessionId(sessionId);
				JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
				String workgroupJid = getWorkgroupJid(sessionID);
				// An already ended session gets no second end notice.
				if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "session is deactived, don't callback :" + sessionId);
					return;
				}
				// A destroy for an old room while the user waits in a new queue is ignored, so it
				// cannot end the new wait.
				if (conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting && !sessionId.equals(conversation.getSessionId())) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "session is waiting, don't callback :" + sessionId);
					return;
				}
				// Only the room matching the conversation's current session id changes the stored
				// status; other rooms still lose their listeners and entries below.
				if (conversation != null && sessionId.equals(conversation.getSessionId())) {
					JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "conversation change to deactive.");
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
				}
				// Listeners are removed before notifying, so later presences from this room are
				// not handled again.
				MultiUserChatHelper.removeListeners(multiUserChatManager.getMultiUserChat(roomJid), presenceListener);
				String nick = null;
				SessionEntry e = findSessionEntry(roomJid);
				if (e != null)
					nick = e.nickname;
				// Equality uses the room JID, so the second argument does not affect the removal.
				SessionEntry entry = new SessionEntry(roomJid, sessionID);
				sessionEntries.remove(entry);
				workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
				// One particular reason string reports end code 1834; every other destroy reports
				// 1821. Both report state 6 with the agent nickname from the cached entry.
				if (destroy.getReason() != null && destroy.getReason().equals("xTimeout20160815_v3dot2dot9")) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "time out over session");
					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onUserSelfStatus(sessionID, 6, nick);
						userSelfQueueListener.onEnded(sessionID, 1834);
						exclusiveAgent = null;
						alternativeRoutes = null;
					}
				} else {

					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onUserSelfStatus(sessionID, 6, nick);
						userSelfQueueListener.onEnded(sessionID, 1821);
						exclusiveAgent = null;
						alternativeRoutes = null;
					}
				}
			}
		}
	};

	/**
	 * 用于监听机器人的presence
	 */
	public StanzaListener robotPresenceListener = new StanzaListener() {
		// Kept on the listener instance between calls, so a presence whose suborg has no
		// conversation reuses the previous value.
		String skillsId;

		@Override
		public void processPacket(Stanza packet)
				throws SmackException.NotConnectedException {
			if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				RobotExtension robotExtension = (RobotExtension) presence
						.getExtension("robot", "jx:mcs:robot");
				SuborgIdExtension suborgIdExtension = (SuborgIdExtension) presence
						.getExtension("sp", "urn:xmpp:suborg");
				// A presence without the suborg extension is logged and ignored before the robot
				// action is read.
				if (suborgIdExtension != null) {
					String suborgId = suborgIdExtension.getSuborgId();
					JXConversation chatItem = JXChatManager.getInstance()
							.getConversation(
									suborgId,
									JXMessage.ChatType.CUSTOMER_SERVICE);
					if (chatItem != null) {
						skillsId = chatItem.getSkillsId();
					}
				} else {
					JXLog.w("presence packet not contains suborgId extension:"
									+ packet.toXML());
					return;
				}
				// Only a robot action equal to "joinQueue" reports end code 1832.
				if (robotExtension != null && robotExtension.getAction().equals("joinQueue")) {
					JXLog.e(JXLog.Module.mcs,
							"JXMcsUserManager", "presence listener",
							"get transfer presence");
					for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
						userSelfQueueListener.onEnded(skillsId, 1832);
					}
				}
			}
		}
	};

	/**
	 * 监听被踢出、被封禁
	 */
	private JXUserStatusListener userStatusListener = new JXUserStatusListener() {
		// Handles the user being kicked from a room: the entry is dropped and the conversation is
		// persisted as Deactived only when the kicked room is its current session. No listener is
		// notified.
		@Override
		public void kicked(String fromJid, String actor, String reason) {
			String sessionId = getBareSessionId(fromJid);
			synchronized (conversationLock) {
				String suborgId = JXChatManager.getInstance().getSuborgId(sessionId);
				JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "kicked",
						" kick session:" + sessionId + ", actor:" + actor + ",suborgId:" + suborgId);
				// Equality uses the room JID, so the null skills id does not affect the removal.
				SessionEntry entry = new SessionEntry(fromJid, null);
				if (sessionEntries != null)
					sessionEntries.remove(entry);
				final JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId,
						JXMessage.ChatType.CUSTOMER_SERVICE);
				if (sessionId.equals(conversation.getSessionId())) {
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					JXEntityFactory.getInstance()
							.getConversationManager()
							.updateConversation(conversation);
				}
			}
		}

		@Override
		public void banned(String fromJid, String actor, String reason) {
			// Only logs the session id and actor; no state changes.
			String sessionId = getBareSessionId(fromJid);
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "banned", " banned session:" + sessionId + ", actor:" + actor);
		}

	};

	static {
		// for mcs
		ProviderManager.addExtensionProvider(
				"queue-status",
				"http://jabber.org/protocol/workgroup",
				new QueueUpdate.Provider());

		// for mcs
		ProviderManager
				.addExtensionProvider(
						"session",
						"http://jivesoftware.com/protocol/workgroup",
						new SessionID.Provider());

		// for mcs
		ProviderManager
				.addExtensionProvider(
						QueueOverview.ELEMENT_NAME,
						QueueOverview.NAMESPACE,
						new QueueOverview.Provider());

		// for mcs
		ProviderManager
				.addExtensionProvider(
						"notify-queue-details",
						"http://jabber.org/protocol/workgroup",
						new QueueDetails.Provider());

		// for mcs
		ProviderManager.addIQProvider("offer",
				"http://jabber.org/protocol/workgroup", new OfferRequestProvider());
		// These registrations run in the static initializer, so the parsers exist as soon as the
		// class is loaded and before init attaches any listener that reads these elements.
		ProviderManager.addIQProvider("offer-revoke",
				"http://jabber.org/protocol/workgroup", new OfferRevokeProvider());
		ProviderManager.addIQProvider("workgroups",
				"http://jabber.org/protocol/workgroup", new AgentWorkgroups.Provider());
		ProviderManager
				.addIQProvider("agent-status-request",
						"http://jabber.org/protocol/workgroup",
						new AgentStatusRequest.Provider());
		ProviderManager.addExtensionProvider(
				"workgroup",
				"http://jabber.org/protocol/workgroup",
				new WorkgroupInformation.Provider());

		// mcs时间戳
		ProviderManager.addExtensionProvider("ts",
				"urn:xmpp:session",
				new TimestampExtension.TimestampExtensionProvider());

		// robot
		ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotPacket.Provider());
		// The robot IQ parser produces RobotPacket objects, which joinRequestQueue checks for with
		// instanceof.
		ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveMsgExtension.Provider());

		// revoke
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:revoke", new RevokeExtension.RevokeExtensionProvider());
		// Revoke and suborg extensions share the element name "sp" and differ only by namespace,
		// which is how revokeListener and robotPresenceListener each ask for their own.
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:suborg", new SuborgIdExtension.SuborgIdExtensionProvider());
		// WorkGroupManager casts the invitation's metadata to MetaData.
		ProviderManager.addExtensionProvider("metadata", "http://jivesoftware.com/protocol/workgroup", new MetaDataProvider());

	}

	/**
	 * Registered synchronously for chat messages. Only messages that parseRobotChatEndMessage
	 * recognises end a session. The event fires only when saving succeeds. The Deactived status is
	 * always set, in memory only, and onEnded receives the suborg id with 1834.
	 */
	final class EndMessageListener implements StanzaListener {

		@Override
		public void processPacket(Stanza packet)
				throws SmackException.NotConnectedException {
			if (!(packet instanceof Message)) {
				JXLog.w(JXLog.Module.message, "JXMcsUserManager", "EndMessageListenner", "packet is not message");
				return;
			}
			Message message = (Message) packet;
			// Messages with an empty body are skipped before any parsing.
			if (TextUtils.isEmpty(message.getBody())) {
				JXLog.i(JXLog.Module.message, "JXMcsUserManager", "EndMessageListenner", "message body is empty ,skip listen");
				return;
			}
			// A null result means the message is not a recognised end message, and nothing
			// changes.
			JXMessage chatMessage = JXMessageUtil.parseRobotChatEndMessage(message);
			if (chatMessage == null) {
				return;
			}
			if (JXChatManager.getInstance().saveMessageToConversation(chatMessage, message)) {
				JXEventNotifierManager.getInstance().sendNewMessageEvent(chatMessage);
			}
			// The sender's bare JID is the room, so its node is the session id used to find the
			// suborg.
			String sessionName = getBareSessionId(XmppStringUtils
					.parseBareJid(message.getFrom()));
			String suborgId = JXChatManager.getInstance().getSuborgId(sessionName);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
					"EndMessageListenner", "session auto ended sessionId="
							+ sessionName + ", suborgId=" + suborgId);
			JXConversation conversation = JXChatManager.getInstance()
					.getConversation(suborgId,
							JXMessage.ChatType.CUSTOMER_SERVICE);
			if (conversation != null) {
				conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
			}
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onEnded(suborgId, 1834);
			}
		}
	}

	/**
	 * Tracks one joined room, its skills id and, once known, the agent nickname.
	 */
	final class SessionEntry {
		String roomJid;
		String skillsId;
		/**
		 * Filled by participantStatusListener when an agent joins; read for invitation and destroy
		 * notices.
		 */
		String nickname; // 可能为空

		public SessionEntry(String roomJid, String skillId) {
			this.roomJid = roomJid;
			this.skillsId = skillId;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SessionEntry) {
				String id = ((SessionEntry) o).roomJid;
				if(null == id || null == this.roomJid) {
					return false;
				}
				if (id.equals(this.roomJid)) {
					return true;
				}
			}
			return super.equals(o);
		}
	}

	/**
	 * Returns a page of history. With a null id and at least pageSize local messages, the local
	 * list is returned with no network call. Otherwise it fetches messages older than the oldest
	 * local one when paging, or the newest page when id is null. New messages are put before the
	 * local ones, the preview is updated, and only the new messages are returned and cached.
	 */
	public List<JXMessage> getMessageHistory(String suborgId, String id,
			int pageSize) throws JXException {
		checkConnected();
		String tag = "getmsghistory";
		// result
		List<JXMessage> messages = new ArrayList<JXMessage>();

		try {
			// messages is still empty here, so this equals pageSize.
			int requestPageSize = pageSize - messages.size();

			JXConversation conversation = JXChatManager.getInstance().getConversation(
					suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
			List<JXMessage> localMessages = conversation.getMessageList();
			if (id == null && !localMessages.isEmpty()
					&& localMessages.size() >= pageSize) {
				// 本地消息充足，不走接口，直接返回
				return conversation.getMessageList();
			}

			// -1 means no before filter. For example, with id set and an oldest local message
			// dated 5000, the query asks for messages before 4999.
			long date = -1;
			if (id != null && !localMessages.isEmpty()) {
				date = localMessages.get(0).getDate() - 1;
			}

			// Rest
			List<JXMessage> restMsgs = fetchMessageHistoryByRest(suborgId,
					date, requestPageSize);
			if (restMsgs == null) {
				return messages;
			}
			boolean isNoMoreMsg = false;
			// An empty reply means no older messages exist; the preview is set to an empty text
			// body and an empty list is returned.
			if (restMsgs.isEmpty()) {
				// 从rest回来为空，代表没有更多消息
				isNoMoreMsg = true;
			} else {
				// Messages already held locally are dropped, as judged by JXMessage equality, so
				// only new ones reach the result.
				restMsgs.removeAll(conversation.getMessageList());
				messages.addAll(restMsgs);
				// The REST messages are older, so the merged list keeps them ahead of the local
				// ones.
				restMsgs.addAll(conversation.getMessageList());
				localMessages = restMsgs;
				conversation.setMessageList(localMessages);
				conversation.setMessageCount(localMessages.size());
				JXMessage lastMessage = localMessages
						.get(localMessages.size() - 1);
				if (lastMessage instanceof TextMessage) {
					conversation.setBody(((TextMessage) lastMessage).getContent());
				}
				conversation.setMessageType(lastMessage.getType());
				// The date shown for the conversation changes only on the first page, not when
				// loading older pages.
				if (id == null) {
					// 显示最后更新的时间
					conversation.setDate(lastMessage.getDate());
				}
			}
			if (isNoMoreMsg) {
				conversation.setMessageType(JXMessage.Type.TEXT);
				conversation.setBody("");
				return messages;
			}
			saveMessages(messages);
			return messages;
		} catch (Exception e) {
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				JXLog.e(JXLog.Module.message, "JXMcsUserManager", tag,
						"get message history occur exception.", e);
				throw new JXException("get message history occur exception.");
			}
		}
	}

	/**
	 * 内部调用
	 */
	private static void saveMessages(List<JXMessage> messages) {
		for (JXMessage jxMessage : messages) {
			JXMessage result = jxMessage;
			String id = result.getMessageId();
			boolean hasMessage = JXChatManager.getInstance().hasMessage(id);
			if (!hasMessage || result.getType() == JXMessage.Type.FILE) {
				result = jxMessage;
				JXChatManager.getInstance().cacheMessage(result);
			}
		}
	}

	/**
	 * Fetches one page of history for the current user over REST with retry. For example suborg
	 * "s", page size 20 and before 1000 add "?suborgId=s&limit=0,20&before=1000" to the request
	 * URL. A reply code other than 200 throws with the server message when one exists, a timeout
	 * becomes 1002, and other errors get a generic JXException.
	 */
	private List<JXMessage> fetchMessageHistoryByRest(String suborgId,
			long before, int pageSize) throws JXException {
		String tag = "getmsghistory";
		String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();

		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag,
				"get message history by rest ,suborgid = " + suborgId
						+ " , date=" + before);
		try {
			// request uri
			String restUrl = JXUri
					.getMcsMessagesUrl(currentUsername, JXConfigManager
							.getInstance().getAppName());

			StringBuilder builder = new StringBuilder();
			builder.append(JXConfigManager.getInstance().getRequestUrl(restUrl)).append("?suborgId=").append(suborgId).append("&limit=0,").append(pageSize);
			if (before != -1) {
				builder.append("&before=").append(before);
			}

			JXResponseEntity responseEntity = RequestUtil.requestWithRetry(builder.toString(), null, "GET");
			String resultJson = responseEntity.getContent();
			JSONObject jsonObject = new JSONObject(resultJson);
			int code = jsonObject.getInt("code");
			if (code != 200) {
				String errorMessage = "";
				try {
					// The message field is optional; a missing one leaves the reason empty.
					errorMessage = jsonObject.getString("message");
				} catch (Exception err) {
				}
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag,
						"get message history by rest failed, visitor="
								+ currentUsername + ",date=" + before
								+ ",code=" + code + ",reason=" + errorMessage);
				throw new JXException(
						"get message history occur exception, reason:"
								+ errorMessage);
			}
			List<JXMessage> result = parseRestMessages(currentUsername,
					jsonObject);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag,
					"fetch messages completed.");
			return result;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag,
					"get message history by rest error, visitor="
							+ currentUsername + ",date=" + before);
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag, e.getMessage(), e);
			if (e instanceof SocketTimeoutException) {
				throw new JXException(
						1002,
						"get message history time out.");
			} else if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(
						"get message history occur exception.");
			}
		}
	}

	/**
	 * Turns chat logs into messages, oldest first. A sender starting with orgId#mcs_ or a message
	 * carrying the TYPE attribute is received, and so is a robot message; any other message counts
	 * as sent by the user. Images, voice, video and vcards begin downloading on the executor, and
	 * each message is tied to the conversation named appName_username.
	 */
	private List<JXMessage> parseRestMessages(final String username,
			JSONObject jsonObject) {
		List<JXMessage> messages = new ArrayList<JXMessage>();
		List<RestChatLog> chatLogs = parseChatLogs(jsonObject);
		JXConversation conversation = JXChatManager.getInstance().getConversation(JXConfigManager.getInstance().getAppName() + "_" + username, JXMessage.ChatType.CUSTOMER_SERVICE);
		if (!chatLogs.isEmpty()) {
			for (RestChatLog chatLog : chatLogs) {
				JXMessage message = MessageJsonUtil.getMessageFromRest(
						chatLog.id, chatLog.body);
				// Bodies that MessageJsonUtil cannot turn into a message are skipped.
				if (message == null) {
					continue;
				}
				message.setDate(chatLog.timestamp);
				String from = chatLog.from;
				String fromUser = JXConfigManager.getInstance().getOrgId()
						+ "#mcs_";
				boolean isFromCustomerService = from.startsWith(fromUser);

				if (isFromCustomerService
						|| message.getAttributes().get(JXMessageAttribute.TYPE.value()) != null) {
					message.setDirect(JXMessage.Direction.RECEIVE);
				} else {
					if (message.fromRobot()) {
						message.setDirect(JXMessage.Direction.RECEIVE);
					} else {
						message.setDirect(JXMessage.Direction.SEND);
					}
				}

				switch (message.getType()) {
				case IMAGE:
				case VOICE:
				case VIDEO:
				case VCARD:
					// 设置 localUrl 并下载历史文件
					JXChatManager.getInstance().prepareLocalUrl(message);
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "downloadHistory",
							"download history messageId=" + message.getMessageId());
					// Marked DOWNLOADING before the task starts, so the status is already set when
					// the message is shown.
					message.setStatus(JXMessage.Status.DOWNLOADING);
					MessageFileDownloadTask task = new MessageFileDownloadTask(
							JXChatManager.getInstance(), message, null, false, false, true);
					executor.execute(task);
					break;
				case RICHTEXT:
					RichTextMessage richTextMessage = (RichTextMessage) message;
					// Rich text from history is marked as not stored locally.
					richTextMessage.setLocalFile(false);
					break;
				case FILE:
					// Files only get a local path here; their download is not started.
					JXChatManager.getInstance().prepareLocalUrl(message);
					break;
				default:
				}
				if (message != null) {
					if (conversation != null) {
						message.setConversationId(conversation.getId());
					}
					// Voice messages from history are marked read.
					if (message instanceof VoiceMessage) {
						message.setAsRead();
					}
					messages.add(message);
				}
			}
		}
		return messages;
	}

	/**
	 * Reads "chatLogs" into entries sorted by timestamp, oldest first. A missing array gives an
	 * empty list, and an entry lacking any of its six fields is logged and skipped without
	 * dropping the others.
	 */
	private List<RestChatLog> parseChatLogs(JSONObject jsonObject) {
		String tag = "torestmsg";
		List<RestChatLog> chatLogs = new ArrayList<RestChatLog>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("chatLogs");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int index = 0; index < jsonArray.length(); index++) {
					try {
						JSONObject logObject = jsonArray.getJSONObject(index);
						RestChatLog chatLog = new RestChatLog();
						chatLog.id = logObject.getString("id");
						chatLog.type = logObject.getString("type");
						chatLog.from = logObject.getString("from");
						chatLog.to = logObject.getString("to");
						chatLog.timestamp = logObject.getLong("timestamp");
						chatLog.body = logObject.getString("body");
						chatLogs.add(chatLog);
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag, e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag, e.getMessage(), e);
		}
		Collections.sort(chatLogs);
		return chatLogs;
	}

	/**
	 * Ordered by timestamp through Long.compare, so large timestamps cannot overflow the
	 * comparison.
	 */
	final class RestChatLog implements Comparable {
		String id;
		String type;
		String from;
		String to;
		long timestamp;
		String body;

		@Override
		public int compareTo(Object another) {
			RestChatLog comp = (RestChatLog) another;
			return Long.compare(timestamp, comp.timestamp);
		}
	}

	private static String extractSkillsId(String workgroupJid) {
		// appKey_skillsId@workgroup.<domain>
		int indexOf = workgroupJid.indexOf("@");
		String result = workgroupJid.substring(0, indexOf);
		indexOf = result.indexOf("_");
		if (indexOf >= 0) {
			result = result.substring(indexOf + 1, result.length());
		}
		return result;
	}

	/**
	 * Null for a skills id that getCustomerServices has not listed.
	 */
	public String getSuborgIdByWorkgroup(String skillsId) {
		return workgroupSuborgIds.get(skillsId);
	}

	/**
	 * Saves a received, delivered text message from the given username to the current user,
	 * timestamped now and marked not displayed and not burn-after-read, without sending anything.
	 */
	public static void saveIncomingMessage(String suborgId, String username, String content) {
		JXMessage message = JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
		TextMessage textMessage = (TextMessage) message;
		textMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
		textMessage.setStatus(JXMessage.Status.DELIVERED);
		textMessage.setDisplayed(JXMessage.NOT_DISPLAYED);
		textMessage.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
		long currentTimeMillis = System.currentTimeMillis();
		textMessage.setDate(currentTimeMillis);
		textMessage.setSuborgId(suborgId);
		String currentSelfUsername = JXEntityFactory.getInstance()
				.getSession().getCurrentUsername();
		textMessage.setDirect(JXMessage.Direction.RECEIVE);
		textMessage.setFrom(username);
		textMessage.setTo(currentSelfUsername);
		textMessage.setContent(content);
		JXMessageUtil.saveMessage(message);
	}

	/**
	 * 发送输入状态消息
	 */
	public static void sendChatState(String suborgId, String chatState,
			String content) {
		if (!JXConfigManager.getInstance().getDeveloperConfig().isPrepareMsgFlagOpen()) {
			return;
		}
		if (!(chatState.equals("composing")
				|| chatState.equals("recording") || chatState
				.equals("gone"))) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
					"sendChatStateMessage",
					"is not correct state , state = " + chatState);
			return;
		}
		String messageId = IDGenerator.createMessageId();
		JXMessage message = JXMessageUtil.createMessage(JXMessage.Type.CHATSTATE, messageId);
		TextMessage textMessage = (TextMessage) message;
		textMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
		textMessage.setContent(content);

		JXConversation conversation = JXChatManager.getInstance().getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
		if (conversation == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChatStateMessage", "conversation is null" + " suborgId=" + suborgId);
			return;
		}
		String sessionId = conversation.getSessionId();
		// Looked up through getInstance, since this method is static.
		MultiUserChat chat = McsSessionManager.getInstance().getRoomChat(sessionId);
		MessageSendManager.getInstance().sendMucMessage(chat, textMessage, chatState);
	}

	/**
	 * Returns null for an empty suborg id. The REST call runs only while the cache is empty; a 200
	 * reply builds the agent from whichever of the two optional fields are present, so either id
	 * may be null. A non-200 reply or an exception leaves the cache unchanged, and the cached
	 * value is returned.
	 */
	private ExclusiveAgent getExclusiveAgent(String suborgId) {
		String tag = "getExclusiveAgent";

		if (TextUtils.isEmpty(suborgId))
			return null;

		String restUrl = JXUri.getAgentWorkgroupUrl(suborgId);
		restUrl = JXConfigManager.getInstance().getRequestUrl(restUrl);

		try {
			if (exclusiveAgent == null) {
				JXResponseEntity responseEntity = RequestUtil.requestWithRetry(restUrl, null, "GET");
				int statusCode = responseEntity.getCode();
				String resultJson = responseEntity.getContent();
				if (200 == statusCode) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "getExclusiveAgent", "getExclusiveAgent success, ExclusiveAgent = " + resultJson);
					JSONObject jsonObject = new JSONObject(resultJson);
					String agentId = null;
					String workgroupId = null;
					if (jsonObject.has("agentJIDNode")) {
						agentId = jsonObject.getString("agentJIDNode");
					}
					if (jsonObject.has("workgroupJIDNode")) {
						workgroupId = jsonObject.getString("workgroupJIDNode");
					}
					exclusiveAgent = new ExclusiveAgent(agentId, workgroupId);
				} else {
					JXLog.w(JXLog.Module.config, "JXMcsUserManager", "getExclusiveAgent", "getExclusiveAgent failed , code:" + statusCode + ", resjson:" + resultJson);
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag, "getExclusiveAgent exception =" + e.getMessage(), e);
		}
		return exclusiveAgent;
	}

	/**
	 * Loads the route table once: each "imroutes" entry maps a main workgroup and optional agent
	 * to an alternative. An empty array or a non-200 reply leaves the cache null, so the next call
	 * fetches again. The lookup key is built from the given workgroup and agent, and a missing
	 * route or any exception returns null.
	 */
	private WorkgroupRoute getAlternativeWorkGroup(String exclusiveGroupJid, String exclusiveAgentJid) {
		String tag = "getAlternativeWorkGroup";
		try {
			if (alternativeRoutes == null) {
				String restUrl = JXUri.getImRoutesUrl();
				restUrl = JXConfigManager.getInstance().getRequestUrl(restUrl);
				JXResponseEntity responseEntity = RequestUtil.requestWithRetry(restUrl, null, "GET");
				int statusCode = responseEntity.getCode();
				String resultJson = responseEntity.getContent();
				if (200 == statusCode) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag, "getAlternativeWorkGroup success, result = " + resultJson);
					JSONObject jsonObject = new JSONObject(resultJson);
					JSONArray alternativeArray = jsonObject.getJSONArray("imroutes");
					if (alternativeArray != null && alternativeArray.length() > 0) {
						alternativeRoutes = new HashMap<>();
						for (int index = 0; index < alternativeArray.length(); index ++) {
							JSONObject alternativeObject = alternativeArray.getJSONObject(index);
							JSONObject mainObj = alternativeObject.getJSONObject("main");
							String mainWorkgroup = mainObj.getString("workgroupJID");
							String agentJid = null;
							if (mainObj.has("agentJID")) {
								agentJid = mainObj.getString("agentJID");
							}
							WorkgroupRoute main = new WorkgroupRoute(mainWorkgroup, agentJid);

							JSONObject alternativeObj = alternativeObject.getJSONObject("alternative");
							String alternativeWorkgroup = alternativeObj.getString("workgroupJID");
							agentJid = null;
							if (alternativeObj.has("agentJID")) {
								agentJid = alternativeObj.getString("agentJID");
							}
							WorkgroupRoute alternative = new WorkgroupRoute(alternativeWorkgroup, agentJid);
							alternativeRoutes.put(main, alternative);
						}
					}
				} else {
					JXLog.w(JXLog.Module.config, "JXMcsUserManager", tag, "getAlternativeWorkGroup failed , code:" + statusCode + ", resjson:" + resultJson);
				}
			}
			if (alternativeRoutes == null) {
				return null;
			}
			// The key must equal the stored main route in both workgroup JID and agent JID,
			// including a null agent.
			WorkgroupRoute finder = new WorkgroupRoute();
			finder.setAgentJid(exclusiveAgentJid);
			finder.setWorkgroupJid(exclusiveGroupJid);
			WorkgroupRoute alternativeRoute = alternativeRoutes.get(finder);
			if (alternativeRoute == null) {
				return null;
			}
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", tag, "get alternative im enable route = " + alternativeRoute);
			return alternativeRoute;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", tag, "get alternative routes exception = " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 上报会话的满意度统计
	 * 
	 * @param suborgId
	 *            商户身份
	 * @throws JXException
	 */
	public void countOpenSatisfy(String suborgId) throws JXException {
		String tag = "countOpenSatisfy";
		if (TextUtils.isEmpty(suborgId))
			throw new JXException("suborgId is empty");
		try {
			checkConnected();
			JXConversation conversation = JXChatManager.getInstance().getCustomerServiceConversation(suborgId);
			if (conversation != null) {
				String sessionId = conversation.getSessionId();
				String skillsId = conversation.getSkillsId();
				// The visitor id is the username part of the connected user's JID.
				String visitorId = JIDUtil.getUsernameFromJid(connection.getUser());
				String satisfyUrl = JXUri.getSatisfyUrl();
				String restUrl = JXConfigManager.getInstance().getRequestUrl(satisfyUrl);
				restUrl = restUrl + "/" + sessionId;
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
				String token = JXEntityFactory.getInstance().getSession().getToken();
				headers.put(JXHttpConfig.XTOKEN, token);
				headers.put("Content-Type", "application/json");
				JSONObject paramsObj = new JSONObject();
				paramsObj.put("suborgId", suborgId);
				paramsObj.put("ssVisitorId", visitorId);
				paramsObj.put("ssWorkGroupId", skillsId);
				JXResponseEntity responseEntity = JXHttpClientManager.execute(restUrl, headers, paramsObj.toString(), "POST");
				if (responseEntity != null && responseEntity.getCode() == 200) {
					JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", tag, "successs");
				}
			}
		} catch (Exception e) {
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", tag, e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(
						9999,
						"post countOpenSatisfy is error");
			}
		}
	}

	/**
	 * Linear search of the cached workgroup list by mcs id that returns the first match, or null.
	 */
	private JXWorkgroup findWorkgroup(String skillsId) {
		if (workgroups != null) {
			for (int i = 0; i < workgroups.size(); i++) {
				if (workgroups.get(i).getMcsId().equals(skillsId)) {
					return workgroups.get(i);
				}
			}
		}
		return null;
	}
}
