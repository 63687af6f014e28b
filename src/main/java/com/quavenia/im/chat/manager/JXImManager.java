package com.quavenia.im.chat.manager;

import android.content.Context;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.UserSettings;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.List;
import java.util.Locale;

/**
 * Public entry point of the SDK. Every method here hands the call to an internal manager singleton
 * and adds no state of its own. The nested classes group the calls by area, and each nested class
 * is its own lazily created singleton.
 */
public class JXImManager {
	/**
	 * reportBugs goes ahead only when the configured org id equals this value exactly. The
	 * comparison is case-sensitive.
	 */
	private static final String DEMO_ORGNAME = "jiaxin";

	/**
	 * Passed to JXLog as the class-name field of log entries.
	 */
	private final String mClassName = "immng";
	/**
	 * Private, so the only instance is the one built by SingletonHolder.
	 */
	private JXImManager() {

	}

	/**
	 * The JVM initializes this holder class the first time getInstance runs. The instance is
	 * therefore created lazily and exactly once, with no explicit locking.
	 */
	private static class SingletonHolder {
		private static final JXImManager INSTANCE = new JXImManager();
	}

	/**
	 * 获得IMManager单例对象
	 * @return
     */
	public static JXImManager getInstance() {
		return JXImManager.SingletonHolder.INSTANCE;
	}
	/**
	 * 初始化SDK
	 * @param context
	 * @param appKey
     */
	public void init(Context context, String appKey) {
		JXApplication.getInstance().init(context, appKey);
	}

	/**
	 * 设置SDK的调试模式
	 * @param isDebug
	 */
	public void setDebugMode(boolean isDebug) {
		JXApplication.getInstance().setDebugMode(isDebug);
	}

	/**
	 * 获取检查新版本的请求地址
	 * @return - 请求地址
	 */
	public String getCheckVersionUrl(){
		String checkVersionPath = JXUri.getSdkVersionUrl();
		// The URL is built from JXConfigManager state at the time of the call. A returned string
		// does not reflect configuration changed later.
		return JXConfigManager.getInstance().getRequestUrl(checkVersionPath);
	}

	/**
	 * Works only for the demo org, see DEMO_ORGNAME. The callback may be null.
	 */
	public void reportBugs(String title, String content, boolean isBugs, JXCallback callback) {
		String tag = "reportbug";
		String orgId = JXConfigManager.getInstance().getOrgId();
		// The constant goes first, so a null org id is rejected here instead of throwing.
		if (!DEMO_ORGNAME.equals(orgId)) {
			JXLog.w(JXLog.Module.login, mClassName, tag, "current app is not demo, can't report bugs");
			// With a null callback the rejection is only logged, and the caller sees nothing.
			if (callback != null) {
				// 9999 is the fixed error code for this rejection, so callers can match on it.
				callback.onError(9999, "current app is not demo, can't report bugs");
			}
			return;
		}
		// The callback is passed through unchanged, and JXChatManager reports success or error on
		// it.
		JXChatManager.getInstance().reportBugs(title, content, isBugs, callback);
	}

	public void setAppKey(String appKey) {
		JXConfigManager.getInstance().setAppKey(appKey);
	}

	public String getAppKey() {
		return JXConfigManager.getInstance().getAppKey();
	}

	public void setChannelNumber(String channel) {
		JXConfigManager.getInstance().setChannel(channel);
	}

	/**
	 * 登录相关接口
     */
	public static class Login {

		/**
		 * Only instance comes from the nested SingletonHolder, created on the first getInstance
		 * call.
		 */
		private Login() {

		}

		private static class SingletonHolder {
			private static final Login INSTANCE = new Login();
		}

		/**
		 * 获得Login单例对象
		 * @return
		 */
		public static Login getInstance() {
			return Login.SingletonHolder.INSTANCE;
		}


		/**
		 * 调服务端接口创建账号
		 * @param username - 用户名
		 * @param password - 密码
		 * @return - 创建结果
         * @throws JXException - 异常
         */
		public boolean createAccountFromServer(String username, String password) throws JXException {
			// The boolean result and any JXException come straight from JXChatManager.
			return JXChatManager.getInstance().createAccount(username, password);
		}

		/**
		 * 　使用渠道注册服务端自动生成账号密码。
		 * @return 　返回注册结果
         * @throws JXException
         */
		public String registerWithConfig() throws JXException {
			// No credentials are passed in. The returned string is whatever
			// registerCustomerAccount produces.
			return JXChatManager.getInstance().registerCustomerAccount();
		}
		/**
		 * 使用用户名密码登录
		 * @param username - 用户名
		 * @param password - 密码
		 * @param callback - 回调
         */
		public void login(String username, String password, JXLoginCallback callback) {
			// All login variants go through the same session object from JXEntityFactory. Results
			// arrive through the callback, not a return value.
			JXEntityFactory.getInstance().getSession().loginWithCredentials(username, password, callback);
		}

		public void loginByCustomId(String customId, JXLoginCallback callback) {
			JXEntityFactory.getInstance().getSession().loginByCustomId(customId, callback);
		}

		/**
		 * 使用用户名和Token登录
		 * @param username
		 * @param token
		 * @param deviceId 手机设备标识
		 * @param callback
         */
		public void loginByToken(String username, String token, String deviceId, JXLoginCallback callback) {
			JXEntityFactory.getInstance().getSession().loginByToken(deviceId, username, token, callback);
		}

		/**
		 * 根据TOKEN登录
		 * @param token
		 * @param callback
		 */
		public void loginWithShortToken(String token, JXLoginCallback callback) {
			JXEntityFactory.getInstance().getSession().loginWithShortToken(token, callback);
		}


		/**
		 * 是否连接上服务器
		 * @return - true: 连接上; false: 没有连接上
		 */
		public boolean isConnected() {
			// Asks the same session as isLogged, but this is a separate query.
			return JXEntityFactory.getInstance().getSession().isConnected();
		}

		/**
		 * 设置是否自动登录
		 * @param isAutoLogin - true: 自动登录; false: 不自动登录
		 */
		public void setAutoLogin(boolean isAutoLogin) {
			JXEntityFactory.getInstance().getSession().setAutoReconnect(isAutoLogin);
		}

		/**
		 * 是否已登录
		 * @return - true: 已登录; false: 没有登录
		 */
		public boolean isLogged() {
			return JXEntityFactory.getInstance().getSession().isLoggedIn();
		}

		/**
		 * 监听是否连接上服务器
		 * @param listener - {@link com.quavenia.im.callback.JXConnectionListener} 监听连接服务器的回调接口
		 */
		public void addConnectionListener(JXConnectionListener listener) {
			// Connection listeners are kept by JXChatManager, not by the session. Remove them with
			// the same instance.
			JXChatManager.getInstance().addConnectionListener(listener);
		}

		/**
		 * 取消监听是否连接上服务器
		 * @param listener - {@link com.quavenia.im.callback.JXConnectionListener} 监听连接服务器的回调接口
		 */
		public void removeConnectionListener(JXConnectionListener listener) {
			JXChatManager.getInstance().removeConnectionListener(listener);
		}

		/**
		 * 获取登录帐号用户名（登陆的id信息，不是昵称）
		 * @return
		 */
		public String getLoginUsername() {
			return JXEntityFactory.getInstance().getSession().getCurrentUsername();
		}

		/**
		 * 退出登录，不带callback
		 */
		public void logout() {
			// Fire-and-forget. Use the overload that takes a callback to learn the outcome.
			JXEntityFactory.getInstance().getSession().logout();
		}

		/**
		 * 退出登录
		 * @param callback
		 */
		public void logout(final JXLogoutCallback callback) {
			JXEntityFactory.getInstance().getSession().logoutWithCallback(callback);
		}

		/**
		 * 重新连接
		 */
		public void reconnect() {
			JXChatManager.getInstance().reconnectSession();
		}
	}

	public static class Contact {
		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private Contact() {

		}
		private static class SingletonHolder {
			private static final Contact INSTANCE = new Contact();
		}
		/**
		 * 获得Contact单例对象
		 * @return
		 */
		public static Contact getInstance() {
			return Contact.SingletonHolder.INSTANCE;
		}

		/**
		 * 查找用户
		 * @param keyword - 查找关键字
		 * @param containNick 是否根据昵称查询
		 * @throws JXException - 异常
		 * @return
		 */
		public List<String> searchUsers(String keyword, boolean containNick) throws JXException {
			return ContactManager.getInstance().searchUsers(keyword, containNick);
		}

		/**
		 * 添加好友
		 *
		 * 用户指定好友用户名，发送好友请求
		 * @param username
		 * @throws JXException - 异常
		 */
		public void addFriend(String username) throws JXException {
			ContactManager.getInstance().addFriend(username);
		}

		/**
		 * 允许某个用户的好友添加请求
		 * @param username
		 * @throws JXException - 异常
		 */
		public void acceptFriendRequest(final String username) throws JXException {
			ContactManager.getInstance().acceptFriendRequest(username);
		}

		/**
		 * 拒绝某个用户的好友添加请求
		 * @param username
		 * @throws JXException - 异常
		 */
		public void refuseFriendRequest(String username) throws JXException {
			ContactManager.getInstance().refuseFriendRequest(username);
		}

		/**
		 * 删除好友
		 * @param username
		 * @throws JXException - 异常
		 */
		public void deleteFriend(String username) throws JXException {
			ContactManager.getInstance().deleteFriend(username);
		}

		/**
		 * 获取联系人(好友)
		 * @return
		 * @throws JXException - 异常
		 */
		public List<JXContact> getContacts(boolean isLocal) throws JXException {
			// true returns ContactManager's cached contacts. false calls loadContacts instead.
			if (isLocal) {
				return ContactManager.getInstance().getCachedContacts();
			} else {
				return ContactManager.getInstance().loadContacts();

			}
		}

		/**
		 * 获取被拉入黑名单的用户名
		 * @return
		 */
		public List<String> getBlacklist(boolean isLocal) throws JXException {
			// false does exactly what getBlacklistFromServer does.
			if (isLocal) {
				return ContactManager.getInstance().getBlacklist();
			} else {
				return getBlacklistFromServer();

			}
		}

		/**
		 * 获取黑名单列表，从服务器获取
		 * @throws JXException - 异常
		 */
		public List<String> getBlacklistFromServer() throws JXException {
			return ContactManager.getInstance().getBlacklistFromServer();
		}

		/**
		 * 把用户加入到黑名单
		 * @param username
		 * @throws JXException - 异常
		 */
		public void addBlacklist(String username) throws JXException {
			ContactManager.getInstance().addBlacklist(username);

		}

		/**
		 * 把用户移出黑名单
		 * @param username
		 * @return
		 */
		public boolean deleteBlacklist(String username) {
			// Unlike addBlacklist, this declares no checked exception and reports the outcome as a
			// boolean.
			return ContactManager.getInstance().deleteBlacklist(username);
		}

		/**
		 * 添加联系人监听器
		 * @param listener
		 */
		public void addContactListener(JXContactListener listener) {
			ContactManager.getInstance().addContactListener(listener);
		}

		/**
		 * 取消联系人监听器
		 * @param listener
		 */
		public void removeContactListener(JXContactListener listener) {
			ContactManager.getInstance().removeContactListener(listener);
		}

		/**
		 * 获取当前登录用户昵称
		 * @return
		 * @throws JXException - 异常
		 */
		public String getCurrentUserNickname() throws JXException {
			// Looks the nickname up by the login username, which is the account id, not a
			// nickname.
			return ContactManager.getInstance().getUserNickname(JXImManager.Login.getInstance().getLoginUsername());
		}

		/**
		 * 获取联系人昵称
		 * @param contactUsername
		 * @return
		 * @throws JXException - 异常
		 */
		public String getContactNickname(String contactUsername) throws JXException {
			return ContactManager.getInstance().getUserNickname(contactUsername);
		}

		/**
		 * 修改当前登录用户昵称
		 * @param nickname
		 * @throws JXException - 异常
		 */
		public void setCurrentUserNickname(String nickname) throws JXException {
			ContactManager.getInstance().changeCurrentUserNickname(nickname);
		}

		/**
		 * Returns the list from syncContactNicknames directly, on the caller's thread. Exceptions
		 * propagate.
		 */
		public List<JXContact> asyncContactNickname() throws JXException
		{
			return ContactManager.getInstance().syncContactNicknames();
		}

	}

	/**
	 * 会话相关接口
     */
	public static class Conversation {

		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private Conversation() {

		}

		private static class SingletonHolder {
			private static final Conversation INSTANCE = new Conversation();
		}
		/**
		 * 获得Conversation单例对象
		 * @return
		 */
		public static Conversation getInstance() {
			return Conversation.SingletonHolder.INSTANCE;
		}
		/**
		 * 获取一个会话
		 * @param conversationId - 会话的Id
		 * @param chatType - Chat Type - {@link com.quavenia.im.chat.common.message.JXMessage.ChatType}
		 * @return
		 */
		public JXConversation getConversation(String conversationId, JXMessage.ChatType chatType) {
			return JXChatManager.getInstance().getConversation(conversationId, chatType);
		}

		/**
		 * 获取一个客服会话
		 * @return
		 */
		public JXConversation getCustomerServiceConversation() {
			// No id is passed. Only the CUSTOMER_SERVICE chat type tells this call apart from
			// getConversation.
			return JXChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
		}

		/**
		 * 根据Id获取会话
		 */
		public JXConversation getConversationById(long id){
			// Takes a numeric id, which is a different key from the String conversationId used by
			// getConversation.
			return JXChatManager.getInstance().getConversationById(id);
		}

		/**
		 * 加载全部会话
		 */
		public void loadAllConversations(){
			JXChatManager.getInstance().loadConversations();
		}

		/**
		 * 获取所以会话的列表
		 * @return
		 */
		public List<JXConversation> getAllConversations() {
			return JXChatManager.getInstance().getConversationList();
		}

		/**
		 * 对会话排序
		 */
		public void sort() {
			JXChatManager.getInstance().sortConversations();
		}

		/**
		 * 获取所以会话的未读消息数总和
		 */
		public int getAllUnreadCount() {
			// Sum of unread counts across conversations, as reported by getUnreadCount.
			return JXChatManager.getInstance().getUnreadCount();
		}

		/**
		 * 删除指定Id的会话
		 *
		 * @param conversationId long
         */
		public int removeConversation(long conversationId) {
			return JXChatManager.getInstance().removeConversation(conversationId);
		}

		/**
		 * 删除所有会话
         */
		public int removeAllConversation() {
			return JXChatManager.getInstance().removeAllConversations();
		}
	}

	public static class Message {

		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private Message() {

		}

		private static class SingletonHolder {
			private static final Message INSTANCE = new Message();
		}

		public static Message getInstance() {
			return Message.SingletonHolder.INSTANCE;
		}

		public void setMessageCallback(JXMessageCallback listener) {
			JXChatManager.getInstance().setMessageCallback(listener);
		}

		/**
		 * 发送一条消息
		 * @param message
		 */
		public void sendMessage(JXMessage message) {
			JXChatManager.getInstance().sendMessage(message);
		}

		/**
		 * 重发一条消息
		 * @param message
		 */
		public void resendMessage(JXMessage message) {
			JXChatManager.getInstance().resendMessage(message);
		}

		/**
		 * 手动接收媒体消息关联的文件
		 *
		 * @param messageId 消息对象的id
		 */
		public void download(String messageId) {
			// Works by message id. cancelDownload(String) takes the same id.
			JXChatManager.getInstance().downloadMedia(messageId);
		}

		/**
		 * 停止下载
		 *
		 * @param messageId
		 */
		public void cancelDownload(String messageId) {
			JXChatManager.getInstance().cancelDownload(messageId);
		}

		/**
		 * 停止下载
		 *
		 * @param message
		 */
		public void cancelDownload(JXMessage message) {
			// The overload that takes a message object goes to cancelMessageDownload, not
			// cancelDownload.
			JXChatManager.getInstance().cancelMessageDownload(message);
		}

		public void registerEventListener(JXEventListner receiver) {
			JXEventNotifierManager.getInstance().registerEventListener(receiver);
		}

		/**
		 * The events array limits which events this receiver gets. The one-argument overload
		 * passes no such list.
		 */
		public void registerEventListener(JXEventListner receiver, final JXEventNotifier.Event[] events) {
			JXEventNotifierManager.getInstance().registerEventListener(receiver, events);
		}

		public void removeEventListener(JXEventListner receiver) {
			JXEventNotifierManager.getInstance().removeEventListener(receiver);
		}
	}

	public static class GroupChat {

		/**
		 * 接收消息并提醒
		 */
		public static final int MESSAGE_POLICY_RECANDTIPS = 1;
		/**
		 * 接收消息但不提醒
		 */
		public static final int MESSAGE_POLICY_RECOUNTIPS = 2;
		/**
		 * 不接收消息
		 */
		public static final int MESSAGE_POLICY_NOTREC = 3;

		/**
		 * MESSAGE_POLICY_* values 1 to 3 are meant for setMessagePolicy's policy parameter.
		 */
		private GroupChat () {

		}

		private static class SingletonHolder {
			private static final GroupChat INSTANCE = new GroupChat();
		}

		public static GroupChat getInstance() {
			return GroupChat.SingletonHolder.INSTANCE;
		}

		/**
		 * 加载全部群聊
         */
		public void loadAllGroupChat(){
			JXChatManager.getInstance().loadAllGroupChats();
		}

		/**
		 * 创建公有群
		 * @param groupChatName
		 * @param intro
		 * @param members userNames
		 * @param needMemberToRequest
		 * @param allowChangeSubject
		 * @param maxCount
		 * @return
		 * @throws JXException - 异常
		 */
		public String createPublicGroupChat(String groupChatName, String intro,
											List<String> members, boolean needMemberToRequest,
											boolean allowChangeSubject, int maxCount
		) throws JXException {

			// The same kinds of parameters as createPrivateGroupChat. Only the manager method called
			// and the meaning of the first flag differ.
			return JXGroupChatManager.getInstance().createPublicGroupChat(groupChatName, intro, members,
					needMemberToRequest, allowChangeSubject, maxCount);
		}
   
		/**
		 * 创建私有群
		 * @param groupChatName
		 * @param intro
		 * @param members
		 * @param allowInvite
		 * @param allowChangeSubject
		 * @param maxCount
		 * @return groupId 群id
		 * @throws JXException - 异常
		 */
		public String createPrivateGroupChat(String groupChatName, String intro,
									  List<String> members, boolean allowInvite,
									  boolean allowChangeSubject, int maxCount) throws JXException {
			return JXGroupChatManager.getInstance().createPrivateGroupChat(groupChatName, intro, members,
							allowInvite, allowChangeSubject, maxCount);
		}
		/**
		 * 邀请用户加群
		 *
		 * 邀请用户id列表, 传递多个id(String)
		 * @throws JXException - 异常
		 */
		public void invite(String group_id, List<String> newmembers) throws JXException {
			// newmembers holds usernames.
			JXGroupChatManager.getInstance().inviteMembers(group_id, newmembers);
		}

		/**
		 * 接受加群邀请
		 * @param groupId
		 * @throws JXException - 异常
		 */
		public void acceptInvatation(String groupId) throws JXException {
			JXGroupChatManager.getInstance().acceptInvitation(groupId);
		}

		/**
		 * 拒绝加入群聊
		 * @param groupId
		 * @param inviter
		 * @param reason
		 * @throws JXException - 异常
		 */
		public void refuseInvatation(String groupId, String inviter, String reason) throws JXException {
			JXGroupChatManager.getInstance().refuseInvitation(groupId, inviter, reason);
		}

		/**
		 * 查询公开群聊
		 * @param keyword
		 * @param pageNumber
		 * @param pageSize
         * @return List<JXRestGroupChat.SearchGroupChatResult>
         * @throws JXException
         */
		public List<JXRestGroupChat.SearchGroupChatResult> queryPublicGroupChatList(String keyword, int pageNumber, int pageSize) throws JXException {
			// pageNumber and pageSize are passed unchanged, so their base and limits are decided
			// by the manager.
			return JXGroupChatManager.getInstance().queryPublicGroupChats(keyword, pageNumber, pageSize);
		}

		/**
		 * 加入公开群
		 * @param groupId
		 * @throws JXException - 异常
		 */
		public void join(String groupId) throws JXException {
			JXGroupChatManager.getInstance().join(groupId);
		}

		/**
		 * 申请加入公开群
		 * @param groupId
		 * @param reason
		 * @throws JXException - 异常
		 */
		public void applyJoin(String groupId, String reason) throws JXException {
			JXGroupChatManager.getInstance().applyJoin(groupId, reason);
		}

		/**
		 * 同意用户加群申请
		 * @param groupId
		 * @param newmember
		 * @throws JXException - 异常
		 */
		public void acceptApplication(String groupId, String newmember) throws JXException {
			JXGroupChatManager.getInstance().acceptApplication(groupId, newmember);
		}

		/**
		 * 拒绝用户加群申请
		 * @param groupId
		 * @param newmember
		 * @param reason
		 * @throws JXException - 异常
		 */
		public void refuseApplication(final String groupId, String newmember, String reason) throws JXException {
			JXGroupChatManager.getInstance().refuseApplication(groupId, newmember, reason);
		}

		/**
		 * 解散群聊
		 * @param groupId
		 * @throws JXException - 异常
		 */
		public void disband(String groupId) throws JXException {
			JXGroupChatManager.getInstance().disband(groupId);
		}

		/**
		 * 退出群聊
		 * @param groupId
		 * @throws JXException - 异常
		 */

		public void quit(String groupId) throws JXException {
			JXGroupChatManager.getInstance().quit(groupId);
		}

		/**
		 * 剔除群成员
		 * @param groupId
		 * @param kickMemberName
		 * @throws JXException - 异常
		 */
		public void kickOut(String groupId, String kickMemberName) throws JXException {
			JXGroupChatManager.getInstance().kickOut(groupId, kickMemberName);
		}

		/**
		 * 设置群聊主题
		 * @param groupId
		 * @param subject
		 * @throws JXException - 异常
		 */
		public void setSubject(String groupId, String subject)  throws JXException {
			JXGroupChatManager.getInstance().setSubject(groupId,subject);
		}

		/**
		 * 设置群内昵称
		 * @param groupId
		 * @param nickname
		 * @throws JXException - 异常
		 */
		public void setNickname(String groupId, String nickname) throws JXException {
			JXGroupChatManager.getInstance().setNickname(groupId,nickname);
	    }

		/**
		 * 设置群成员消息接收策略
		 * @param groupId
		 * @param userId
		 * @param policy
		 * @throws JXException - 异常
		 */
		public void setMessagePolicy(String groupId, String userId, int policy) throws JXException {
			JXGroupChatManager.getInstance().setMessagePolicy(groupId,userId,policy);

		}

		/**
		 * 把群成员列入黑名单
		 * @param groupId
		 * @param username
		 * @throws JXException - 异常
		 */
		public void addToBlacklist(String groupId, String username) throws JXException {
			JXGroupChatManager.getInstance().addToBlacklist(groupId, username);
		}

		/**
		 * 获取某个群的黑名单
		 * @param groupId
		 * @param isLocal
		 * @return
		 * @throws JXException - 异常
		 */
		public List<JXMember> getBlacklist(String groupId, boolean isLocal) throws JXException {
			return isLocal ? JXGroupChatManager.getInstance().getBlacklistFromLocal(groupId) :
					JXGroupChatManager.getInstance().getBlacklist(groupId);
		}

		/**
		 * 把群成员移除黑名单
		 * @param groupId
		 * @param username
		 * @throws JXException - 异常
		 */
		public void removeBlacklist(String groupId, String username) throws JXException {
			JXGroupChatManager.getInstance().removeFromBlacklist(groupId, username);
		}

		/**
		 * 获取群聊列表
		 * @param isLocal
		 * @return
		 * @throws JXException - 异常
		 */
		public List<JXGroupChat> getGroupChatList(boolean isLocal) throws JXException {
			// true reads locally stored group chats. false calls getGroupChats.
			return isLocal ? JXGroupChatManager.getInstance().getLocalGroupChats()
					: JXGroupChatManager.getInstance().getGroupChats();
		}

		/**
		 * 获取群组详情
		 * @param groupId
		 * @param filterUnread
		 * @param isLocal
		 * @return JXGroupChat对象
		 * @throws JXException - 异常
		 */
		public JXGroupChat getGroupChatDetails(String groupId, boolean filterUnread, boolean isLocal) throws JXException {
			// filterUnread is used only on the non-local path and is ignored when isLocal is true.
			return isLocal ? JXGroupChatManager.getInstance().getGroupChatFromLocal(groupId) :
					JXGroupChatManager.getInstance().getGroupChatInfo(groupId, filterUnread);
		}

		/**
		 * 获取群聊用户集合
		 * @param groupId
		 * @param isLocal
		 * @return
		 * @throws JXException - 异常
		 */
		public List<JXMember> getGroupChatMembers(String groupId, boolean isLocal) throws JXException {
			// true reads locally stored members. false calls getGroupMembers.
			return isLocal ? JXGroupChatManager.getInstance().getLocalGroupMembers(groupId) :
					JXGroupChatManager.getInstance().getGroupMembers(groupId);
		}

		/**
		 * 获取群成员对象
		 * @param groupId
		 * @param username
		 * @return
		 */
		public JXMember getMember(String groupId, String username) {
			// No local or remote choice here, and no checked exception.
			return JXGroupChatManager.getInstance().getMember(groupId, username);
		}

		/**
		 * 添加群事件监听器
		 * @param listener - {@link GroupEventListener} 群事件监听器
		 */
		public void addGroupEventListener(GroupEventListener listener) {
			JXGroupChatManager.getInstance().addGroupEventListener(listener);
		}

		/**
		 * 移除群事件监听器
		 * @param listener - {@link GroupEventListener} 群事件监听器
		 */
		public void removeGroupEventListener(GroupEventListener listener) {
			JXGroupChatManager.getInstance().removeGroupEventListener(listener);
		}

		/**
		 * 添加群主题修改事件监听器
		 * @param listener - {@link GroupSubjectEventListener} 群主题修改事件监听器
		 */
		public void addGroupSubjectEventListener(GroupSubjectEventListener listener){
			JXGroupChatManager.getInstance().addGroupSubjectEventListener(listener);
		}

		/**
		 * 移除群主题修改事件监听器
		 * @param listener - {@link GroupSubjectEventListener} 群主题修改事件监听器
		 */
		public void removeGroupSubjectEventListener(GroupSubjectEventListener listener){
			JXGroupChatManager.getInstance().removeGroupSubjectEventListener(listener);
		}

		/**
		 * 添加群成员事件监听器
		 * @param listener - {@link GroupMemberEventListener} 群成员事件监听器
		 */
		public void addMemberEventListener(GroupMemberEventListener listener) {
			JXGroupChatManager.getInstance().addGroupMemberEventListener(listener);
		}

		/**
		 * 移除群成员事件监听器
		 * @param listener - {@link GroupMemberEventListener}
		 */
		public void removeMemberEventListener(GroupMemberEventListener listener) {
			JXGroupChatManager.getInstance().removeGroupMemberEventListener(listener);
		}

		/**
		 * Package-private, so only classes in this package get the underlying Smack MultiUserChat.
		 */
		MultiUserChat getMultiUserChat(String groupId){
			return JXGroupChatManager.getInstance().getMultiUserChat(groupId);

		}

	}

	public static class Chatroom{

		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private Chatroom(){

		}

		private static class SingletonHolder {

			private static final Chatroom INSTANCE = new Chatroom();

		}

		/**
		 * 获取Chatroom单例
		 * @return Chatroom
         */
		public static Chatroom getInstance(){

			return SingletonHolder.INSTANCE;

		}

		/**
		 * 从服务器查询聊天室
		 * @param keyword
		 * @param pageNumber
		 * @param pageSize
         * @return List<JXRestChatroom.SearchChatroomResult>
         */
		public List<JXRestChatroom.SearchChatroomResult> getChatroomFromServer(String keyword, int pageNumber, int pageSize) throws JXException {

            // pageNumber and pageSize are passed unchanged to searchChatrooms.
            return ChatroomManager.getInstance().searchChatrooms(keyword, pageNumber, pageSize);

        }

		/**
		 * 根据ID获取聊天室信息
		 * @param roomId
		 * @return JXChatroom对象
		 */
		public JXChatroom getChatRoomInfo(String roomId) {
			// Unlike join and leave, this declares no checked exception.
			return ChatroomManager.getInstance().getChatroom(roomId);
			
		}

		/**
		 * 通过ID加入聊天室
		 * @param roomId
		 * @throws JXException - 异常
		 */
		public void join(String roomId) throws JXException {

			ChatroomManager.getInstance().joinChatroom( roomId);

		}

		/**
		 * 通过ID离开聊天室
		 * @param roomId
		 * @throws JXException - 异常
		 */
		public void leave(String roomId) throws JXException {

			ChatroomManager.getInstance().leaveChatroom(roomId);

		}

		/**
		 * 添加聊天室监听器
		 * @param chatroomEventListener {@link ChatroomEventListener}
		 */
		public void addChatroomEventListener(ChatroomEventListener chatroomEventListener){

			ChatroomManager.getInstance().addListener(chatroomEventListener);

		}

		/**
		 * 移除chatroom listener
		 * @param chatroomEventListener {@link ChatroomEventListener}
		 */
		public void removeChatroomEventListener(ChatroomEventListener chatroomEventListener){
			ChatroomManager.getInstance().removeListener(chatroomEventListener);
		}

	}

	/**
	 * SDK相关配置项
     */
	public static class Config {

		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private Config() {

		}

		private static class SingletonHolder {
			private static final Config INSTANCE = new Config();
		}

		/**
		 * 获取Config的单例
		 * @return
		 */
		public static Config getInstance() {
			return Config.SingletonHolder.INSTANCE;
		}

		/**
		 * 获得聊天记录加载大小
		 * @return loadMsgSize
         */
		public int getLoadMessageSize() {
			return AppSettings.getInstance().getLoadMessageSize();
		}

		/**
		 * 设置聊天记录加载大小
		 * @param loadmessageSize - 加载消息大小
         */
		public void setLoadMessageSize(int loadmessageSize) {
			AppSettings.getInstance().setLoadMessageSize(loadmessageSize);
		}

		/**
		 * 是否自动接受好友
		 * @return - true:自动接受; false:手动确认
		 */
		public boolean isAddFriendAuto() {
			// Stored as the add-friend policy flag. true means friend requests are accepted
			// automatically.
			return AppSettings.getInstance().isAddFriendPolicy();
		}

		/**
		 * 设置是否自动接受好友
		 * @param isAuto - true:自动接受; false:手动确认
		 */
		public void setAddFriendAuto(boolean isAuto) {
			AppSettings.getInstance().setAddFriendPolicy(isAuto);
		}

		/**
		 * 是否自动加入公共群组
		 * @return - true:自动接受; false:手动确认
		 */
		public boolean isJoinPublicGroupAuto() {
			return AppSettings.getInstance().isJoinPublicGroupChat();
		}

		/**
		 * 设置是否自动加入公共群组
		 * @param isAuto - true:自动接受; false:手动确认
		 */
		public void setJoinPublicGroupAuto(boolean isAuto) {
			AppSettings.getInstance().setJoinPublicGroupChat(isAuto);
		}

		/**
		 * 是否自动接受受邀群聊
		 * @return - true:自动接受; false:手动确认
         */
		public boolean isJoinGroupAutoByInvite(){
			return AppSettings.getInstance().isInviteToJoinGroupChat();
		}

		/**
		 * 是否设置自动接受加群邀请
		 * @param isJoinAuto - true:自动接受; false:手动确认
         */
		public void setJoinGroupAutoByInvite(boolean isJoinAuto){
			AppSettings.getInstance().setInviteToJoinGroupChat(isJoinAuto);
		}

		/**
		 * 消息是否需要送达报告
		 * @return
		 */
		public boolean isDeliveryRequired() {
			// Delivery and read-receipt settings live in UserSettings, while the other switches
			// here live in AppSettings.
			return UserSettings.getInstance().isDeliveryRequired();
		}

		/**
		 * 设置消息是否需要送达报告
		 */
		public void setDeliveryRequired(boolean isDeliveryRequired) {
			UserSettings.getInstance().setDeliveryRequired(isDeliveryRequired);

		}

		/**
		 * 消息是否需要已读回执
		 * @return
		 */
		public boolean isDisplayRequired() {
			return UserSettings.getInstance().isDisplayRequired();
		}

		/**
		 * 设置消息是否需要已读回执
		 * @param isDisplayRequired - true:需要报告; false:不需要报告
		 */
		public void setDisplayRequired(boolean isDisplayRequired) {
			UserSettings.getInstance().setDisplayRequired(isDisplayRequired);
		}

		/**
		 * 是否发送已读回执给对方
		 * @return - true:发送; false:不发送
		 */
		public boolean isAllowSendDisplay() {
			return UserSettings.getInstance().isAllowSendDisplay();
		}

		/**
		 * 设置是否发送已读回执给对方
		 * @param isAllowSendDisplay - true:发送; false:不发送
		 */
		public void setAllowSendDisplay(boolean isAllowSendDisplay) {
			 UserSettings.getInstance().setAllowSendDisplay(isAllowSendDisplay);

		}

		/**
		 * 设置机构名称
		 * @param orgName - 机构名称
		 */
		public void setOrgName(String orgName) {
			// The name is stored as the org id. reportBugs compares this value with DEMO_ORGNAME.
			JXConfigManager.getInstance().setOrgId(orgName);
 		}

	 	public String getPackageName() {
			return JXConfigManager.getInstance().getPackageName();
		}

		/**
		 * 是否开启自动删除临时会话
		 * @return
		 */
		public boolean isAutoDeleteConversation() {
			return AppSettings.getInstance().isAutoDeleteConversation();
		}

		/**
		 * 设置是否自动删除临时会话
		 * @param isAutoDeleteConversation - true:自动删除; false:不删除
		 */
		public void setAutoDeleteConversation(boolean isAutoDeleteConversation) {
			AppSettings.getInstance().setAutoDeleteConversation(isAutoDeleteConversation);
		}

		/**
		 * 是否开启允许发消消息给陌生人
		 */
		public boolean allowSendMessageToStrangers() {
			return AppSettings.getInstance().isMessageToStrangers();
		}

		/**
		 * 设置是否允许发消息给陌生人
		 * @param allowSendMessageToStrangers - true:允许; false 不允许
		 */
		public void setAllowSendToStrangers(boolean allowSendMessageToStrangers) {
			AppSettings.getInstance().setMessageToStrangers(allowSendMessageToStrangers);
		}

		/**
		 * 是否删除本地数据
		 */
		public boolean deleteLocalData() {
			// Only reads the isDeleteDateRemoved setting and deletes nothing itself.
			return AppSettings.getInstance().isDeleteDateRemoved();
		}

		/**
		 * 设置是否删除本地数据
		 * @param deleteLocalData - true:删除; false:不删除
         */
		public void setDeleteLocalData(boolean deleteLocalData) {
			AppSettings.getInstance().setDeleteDateRemoved(deleteLocalData);
		}

		/**
		 * 获取MsgType类文件大小
		 * @param type MsgType
		 * @return
		 */
		public int getFileMsgMaxSize(JXMessage.Type type) {
			if (type == JXMessage.Type.IMAGE) {
				return AppSettings.getInstance().getImageMaxSize();
			}
			if (type == JXMessage.Type.FILE) {
				return AppSettings.getInstance().getFileMaxSize();
			}
			if (type == JXMessage.Type.VIDEO) {
				return AppSettings.getInstance().getVideoMaxSize();
			}
			if (type == JXMessage.Type.VOICE) {
				return AppSettings.getInstance().getVoiceMaxSize();
			}
			// Any type not checked above, including null, falls back to getFileMaxSize.
			return AppSettings.getInstance().getFileMaxSize();
		}

		/**
		 * 获取视频消息时长
		 * @return
		 */
		public int getVideoMsgDuration() {
			return AppSettings.getInstance().getVideoDuration();
		}

		/**
		 * 设置渠道信息
		 * @param customerConfig - {@link JXCustomerConfig}
         */
		public void setCustomerConfig(JXCustomerConfig customerConfig) {
			 JXConfigManager.getInstance().setCustomerConfig(customerConfig);
		}

		/**
		 * 获取渠道信息
		 * @return
		 */
		public JXCustomerConfig getCustomerConfig() {
			return JXConfigManager.getInstance().getCustomerConfig();
		}

		/**
		 * 设置语言
		 * @param locale
		 */
		public void setLanguage(Locale locale) {
			JXConfigManager.getInstance().setLocale(locale);
		}

		/**
         * 是否按渠道号对消息分组
		 * @param enabled
         */
		public void enableMessageGroupByChannelNo(final boolean enabled) {
			// The flag is stored through setInSession.
			JXConfigManager.getInstance().setInSession(enabled);
		}

	    public void setGetMessageFromLocalDb(boolean isEnabled) {
            // The flag is stored through setEnabled.
            JXConfigManager.getInstance().setEnabled(isEnabled);
        }

        /**
         * 注册推送服务
         *
         * @param token
         */
        public void registerPushService(String token) {
            JXConfigManager.getInstance().registerPushService(token);
        }

        /**
         * 手动取消注册推送信息
         */
        public void unRegisterPushService() {
            JXConfigManager.getInstance().unregisterPushService();
        }
        /**
		 * 设置综合业务配置
		 * @param traderConfig
         */
		public void setTraderConfig(JXTraderConfig traderConfig){
			JXConfigManager.getInstance().setTraderConfig(traderConfig);
		}
	}

	public static class McsUser {

		/**
		 * Only instance comes from the nested SingletonHolder.
		 */
		private McsUser() {

		}

		private static class SingletonHolder {
			private static final McsUser INSTANCE = new McsUser();
		}

		public static McsUser getInstance() {
			return McsUser.SingletonHolder.INSTANCE;
		}

		/**
		 * 分配客服
		 * @param userNo 用户号码
		 * @throws JXException - 异常
		 * @return - 请求结果
		 */
		public boolean requestCustomerService(String userNo) throws JXException {
			// Overload without a workgroup. The two-argument form adds the workgroup name.
			return McsSessionManager.getInstance().requestCustomerService(userNo);
		}

		/**
		 * 分配客服
		 * @param userNo 用户号码
		 * @param workgroup 技能组
		 * @throws JXException - 异常
		 * @return - 请求结果
		 */
		public boolean requestCustomerService(String userNo, String workgroup) throws JXException {
			return McsSessionManager.getInstance().requestCustomerService(userNo, workgroup);
		}

		/**
		 * 请求指定客服
		 * @param userNo 用户号码
		 * @param fromAgent 客服
		 * @throws JXException - 异常
		 * @return - 请求结果
		 */
		public boolean requestExclusiveCustomerService(String userNo, String fromAgent) throws JXException {

			return McsSessionManager.getInstance().requestExclusiveCustomerService(userNo,fromAgent);
		}

		/**
		 * 转接客服
		 * @param userNo
		 * @throws JXException - 异常
		 */
		public void transferCustomerService(String userNo) throws JXException {
			McsSessionManager.getInstance().transferToCs(userNo);
		}

		/**
		 * 转接客服
		 * @param userNo
		 * @param workgroup
		 * @throws JXException - 异常
		 */
		public void transferCustomerService(String userNo, String workgroup) throws JXException {
			McsSessionManager.getInstance().transferToCs(userNo, workgroup);
		}

		/**
		 * 转接指定客服
		 * @param userNo
		 * @param agentNo
		 * @throws JXException - 异常
		 * @return 转接结果
		 */
		public boolean transferExclusiveCustomerService(String userNo,String agentNo) throws JXException {
			return McsSessionManager.getInstance().transferExclusiveCustomerService(userNo,agentNo);
		}

		/**
		 * 取消排队
		 * @param userNo
		 * @throws JXException - 异常
		 */
		public void cancelWait(String userNo) throws JXException {
			// cancelWait and closeSession both call exitCsConversation with the third flag false.
			// Here the second flag is false and the id is userNo. closeSession passes true and a
			// csId.
			McsSessionManager.getInstance().exitCsConversation(userNo, false,false);
		}

		/**
		 * 获取客服列表
		 * @param workgroup
		 * @throws JXException - 异常
		 * @return
		 */
		public List<JXWorkgroup> getCustomerServices(String workgroup) throws JXException {
			return McsSessionManager.getInstance().getCustomerServices(workgroup);
		}

		/**
		 * 添加MCS状态监听器
		 * @param listener - {@link JXMcsStatusListener}
		 */
		public void addMcsStatusListener(JXMcsStatusListener listener) {
			McsSessionManager.getInstance().addStatusListener(listener);
		}

		/**
		 * 移除MCS状态监听器
		 * @param listener
		 */
		public void removeMcsStatusListener(JXMcsStatusListener listener) {
			McsSessionManager.getInstance().removeStatusListener(listener);
		}

		/**
		 * 添加用户排队监听器
		 * @param listener
		 */
		public void addUserSelfQueueListeners(JXUserSelfQueueListener listener) {
			McsSessionManager.getInstance().addUserSelfListener(listener);
		}

		/**
		 * 移除用户排队监听器
		 * @param listener
		 */
		public void removeUserSelfQueueListeners(JXUserSelfQueueListener listener) {
			McsSessionManager.getInstance().removeUserSelfListener(listener);
		}


		/**
		 * 获取已排队的技能组
		 * @param workgroup
         * @return
         */
		public JXWorkgroup isNeedRequest(String workgroup){
			// Despite the name, this returns the JXWorkgroup from getJoinedWorkgroup rather than a
			// boolean.
			return McsSessionManager.getInstance().getJoinedWorkgroup(workgroup);
		}

		/**
		 * 呼叫满意度
		 * @param userNo
		 * @throws JXException - 异常
         */
		public void countOpenSatisfy(String userNo) throws JXException {

			McsSessionManager.getInstance().countOpenSatisfy(userNo);
		}

		/**
		 * 转接服务机器人
		 * @param userNo
		 * @throws JXException - 异常
         */
		public void transferRobot(String userNo) throws JXException {
			McsSessionManager.getInstance().transferToRobot(userNo);
		}

		/**
		 * 存储评价信息
		 * @param username - 对方的username
		 * @param tips -提示语
		 * @param message - 反馈信息
		 */
		public void saveEvaluateFeedbackMessage(String username, String tips, String message){
			// Stored through saveIncomingMessage, with username as the other party.
			McsSessionManager.getInstance().saveIncomingMessage(username, tips, message);
		}

		/**
		 * 查找快捷问题
		 * @param category
		 * @return List<String> 快捷问题列表
		 */
		public List<String> getQuickQuestions(String category){
			return JXChatManager.getInstance().getQuickQuestions(category);
		}

		/**
		 * 获取客服的头像地址
		 * @return 客服的头像地址
		 */
		public String getAgentHeadImg() {
			// When no development config is loaded, this falls back to a fixed default image
			// address.
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				return JXChatManager.getInstance().getDevelopConfig().getAgentHeadImg();
			}
			return "http://web.imservice.example/images/agent.png";
		}

		/**
		 * 访客满意度是否开启
		 * @return
		 */
		public boolean isVisitorSatisfyOpen() {
			// Defaults to false when no development config is loaded. The flag getters below
			// follow the same rule.
			if (JXChatManager.getInstance().getDevelopConfig() != null){
				return JXChatManager.getInstance().getDevelopConfig().isVisitorSatisfyOpen();
			}
			return false;
		}

		/**
		 * 关闭会话
		 * @param csId 客服Id
		 * @throws JXException - 异常
         */
		public void closeSession(String csId) throws JXException {
			McsSessionManager.getInstance().exitCsConversation(csId, true,false);
		}

		/**
		 * 返回留言网页地址
		 * @param tenantId
		 * @param userNo
		 * @return
		 */
		public String getLeaveMsgWebUrl(String tenantId, String userNo) {
			return JXConfigManager.getInstance().getLeaveMsgWebUrl(tenantId, userNo);
		}
		/**
		 * 发送会话状态消息
		 * @param ccUsername - 客服用户名
		 * @param chatState - 会话状态
		 * @param timeStamp - 时间戳
         */
		public void sendChatStateMessage(String ccUsername, String chatState, String timeStamp) {
			McsSessionManager.getInstance().sendChatState(ccUsername, chatState, timeStamp);
		}

		/**
		 * 获取访客是否要设置预知消息标记
		 * @return data -
		 *         true 开启
		 *         false 关闭
		 */
		public boolean isPrepareMsgFlagOpen() {
			// false when no development config is loaded.
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				return JXChatManager.getInstance().getDevelopConfig().isPrepareMsgFlagOpen();
			}
			return false;
		}

		/**
		 * 用户能否发送表情
		 * @return - 是否允许发送表情,true为允许，false为不允许
         */
		public boolean isCustomerSendEmoticonEnable() {
			// false when no development config is loaded.
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				return JXChatManager.getInstance().getDevelopConfig().isCustomerSendEmoticonEnable();
			}
			return false;
		}

		/**
		 * 用户能否发送文件
		 * @return - 是否允许发送文件,true为允许，false为不允许
         */
		public boolean isCustomerSendFileEnable() {
			// false when no development config is loaded.
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				return JXChatManager.getInstance().getDevelopConfig().isCustomerSendFileEnable();
			}
			return false;
		}

		/**
		 * 返回消息盒子未读消息数
		 * @return
		 */
		public int getMessageBoxUnReadCount(String orgId) throws JXException{
			// orgId is passed per call and not taken from JXConfigManager.
			return MessageBoxManager.getInstance().getMessageBoxUnreadCount(orgId);
		}

		/**
		 * 获取消息列表
		 * @param pageIndex 页码
		 * @param pageSize 条数
		 * @return
		 * @throws JXException
		 */
		public List<JXMessage> getMessagesInBox(int pageIndex, int pageSize ,String orgId) throws JXException{
			// Arguments go to the manager in the same order: pageIndex, pageSize, orgId.
			return MessageBoxManager.getInstance().getMessagesInBox(pageIndex,pageSize,orgId);
		}

		/**
		 * 设置为已读
		 * @throws JXException
		 */
		public void setMessagesAsRead(String orgId) throws JXException{
			MessageBoxManager.getInstance().setMessagesAsRead(orgId);
		}

		/**
		 * 是否支持发语音
		 * @return
		 */
		public boolean canSendAudio() {
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				// Only the exact string "true" counts. "TRUE", "1" or null all give false.
				return "true".equals(JXChatManager.getInstance().getDevelopConfig().getVisitorSendLimits().getCanAudio());
			}
			return false;
		}

		/**
		 * 是否支持发视频
		 * @return
		 */
		public boolean canSendVideo() {
			if(JXChatManager.getInstance().getDevelopConfig() != null) {
				// Only the exact string "true" counts. "TRUE", "1" or null all give false.
				return "true".equals(JXChatManager.getInstance().getDevelopConfig().getVisitorSendLimits().getCanVideo());
			}
			return false;
		}

		/**
		 * 获取消息记录
		 * @param username
		 * @param beforeTime
		 * @param limit
		 * @return data
		 * @throws JXException - 异常
         */
		public List<JXMessage>  getMessageHistory(String username, String beforeTime, int limit) throws JXException {
			// beforeTime is passed as a String, unchanged. limit caps how many messages are
			// requested.
			return McsSessionManager.getInstance().getMessageHistory(username,beforeTime,limit);
		}

		/**
		 *  使用用户名初始化数据库
		 * @param username 用户名
		 */
		public void initDbWithUsername(String username) {
			JXChatManager.getInstance().initDbWithUsername(username);
		}
	}
}
