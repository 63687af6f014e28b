/*
 * Manages XMPP multi-user chat rooms for the signed-in user through Smack's MultiUserChatManager.
 * The local room store is kept in two places, a non-expiring cache and the chatroom DAO, and reads
 * check the cache first. init must run before any instance method, because it sets the connection,
 * the MUC manager and the cache. joinChatroom attaches the member, destroy and self-status
 * listeners, joins, stores the room, then fetches full room details. leaveChatroom undoes this.
 * The listeners turn room presence into ChatroomEventListener callbacks and keep the cached member
 * count current. searchChatrooms is a separate static REST query that does not touch this state.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.jivesoftware.smackx.muc.MultiUserChatHelper;
import android.text.TextUtils;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.RequestUtil;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatroomManager {
	private final String tag = "JXChatroomManager";
    /**
     * Created lazily on the first getInstance call and never reset.
     */
    private static ChatroomManager instance;
    /**
     * Copy-on-write, so listeners can be added or removed while a presence callback is looping
     * over them on another thread.
     */
    private List<ChatroomEventListener> listeners = new CopyOnWriteArrayList<ChatroomEventListener>();
	private XMPPConnection connection;
	private MultiUserChatManager multiUserChatManager;
	private Cache<String, JXChatroom> chatroomCache;
	private boolean initialized = false;

	private ChatroomManager() {
	}
	
	public synchronized static ChatroomManager getInstance() {
		if(instance == null)
            instance = new ChatroomManager();
		return instance;
	}

	
	/**
	 * Must be called once the connection exists. An expire time of -1 keeps cached rooms until
	 * they are removed or destroy drops the cache.
	 */
	final void init(ConnectionManager connectionManager) {
		connection = connectionManager.getConnection();
		multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);

		chatroomCache = CacheManager.getCache("chatRoomCache");
		chatroomCache.setExpireTime(-1);//没有时间过期限制，所以设置为-1

		initialized = true;
    }

	/**
	 * 通过REST查找本应用内群组id和群组名
	 * @throws JXException
	 */
	public static List<JXRestChatroom.SearchChatroomResult> searchChatrooms(String chatroomId, int start, int limit) throws JXException {
		try {
			String roomURL = JXUri.getChatroomsUrl();

			StringBuilder strBuf = new StringBuilder();
			// The limit parameter carries both paging values as "start,limit"; for example start 0
			// and limit 20 give "?limit=0,20". The name filter is URL-encoded and added only when
			// chatroomId is non-empty.
			strBuf.append(JXConfigManager.getInstance().getRequestUrl(roomURL)).append("?limit=").append(start).append(",").append(limit);
			if (!TextUtils.isEmpty(chatroomId)) {
				strBuf.append("&name=").append(URLEncoder.encode(chatroomId, "UTF-8"));
			}			
			Map<String, String> headers = new HashMap<String,String>();
			headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
			headers.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());
			JXResponseEntity response = RequestUtil.requestWithRetry(strBuf.toString(), null, "GET");
			
			JXLog.d(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "http" + response.getCode());
			
			// There are two separate checks, the HTTP status and the "code" field in the JSON
			// body, and each throws JXException 1003 when it is not 200.
			if (response.getCode() != 200) {
				JXLog.w(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "getChatroomFromServer ,error code:"+ response.getCode());
				throw new JXException(1003, "queryChatRooms from sever failed.");
			}
			
			//解析返回
			String json = response.getContent();
			JXLog.d(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "json:" + json);
			JXRestChatroom group=new JXRestChatroom();
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if(code !=200){
				JXLog.w(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "getChatroomFromServer ,error code:"+ code);
				throw new JXException(1003, "queryChatRooms from sever failed.");
			}
			// The header fields are parsed with strict getters, so a missing key throws, but only
			// the chatrooms list is returned.
			group.setCode(code);
			group.setNumResults(jsonObject.getInt("numResults"));
			group.setStartIndex(jsonObject.getInt("startIndex"));
			group.setTimestamp(jsonObject.getLong("timestamp"));
			group.setOrgName(jsonObject.getString("orgName"));
			group.setAppName(jsonObject.getString("appName"));
			group.setMessage(jsonObject.getString("message"));

			JSONArray chatArray = jsonObject.getJSONArray("chatrooms");
			
			List<JXRestChatroom.SearchChatroomResult> res = new ArrayList<JXRestChatroom.SearchChatroomResult>();
			// Each entry maps roomName to chatroomId and subject to chatroomName. The result is an
			// empty list when the array is empty.
			for (int i = 0; i < chatArray.length(); i++) {
				jsonObject = chatArray.getJSONObject(i);

				JXRestChatroom.SearchChatroomResult result = new JXRestChatroom.SearchChatroomResult();
				result.chatroomId = jsonObject.getString("roomName");//groupId
				result.chatroomName = jsonObject.getString("subject");//groupName
				res.add(result);
			}
			
			group.setChatrooms(res);
			return group.getChatrooms();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "queryChatRooms error, nameOrgroupId:"+ chatroomId, e);
			e.printStackTrace();
			// JXExceptions keep their code, and anything else, such as a JSON parse error, is
			// rewrapped with only its message.
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(e.getMessage());
			}
		}
	}

	
	/**
	 * Listeners are attached before join so that presence arriving while joining reaches them. The
	 * nickname used is the username taken from the connection's own JID.
	 */
	public final void joinChatroom(String chatroomId) throws JXException {
		try {
			checkConnection();

			String roomId = toRoomJid(chatroomId);
			String username = ContactManager.toUsername(connection.getUser());
			MultiUserChat chatRoom = multiUserChatManager.getMultiUserChat(roomId);
			MultiUserChatHelper.addParticipantStatusListener(chatRoom, memberListener);
			chatRoom.addParticipantListener(destroyListener);
			MultiUserChatHelper.addUserStatusListener(chatRoom, new SelfStatusListener(chatroomId));
			//进入chatroom
			chatRoom.join(username);

			// The DAO row is updated if it exists and inserted if not, and the cache is filled
			// either way. fetchChatroomDetail then replaces both with the server's full room data.
			JXChatroom room = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
			List<JXChatroom> rooms = new ArrayList<JXChatroom>();
			if(room !=null){
				rooms.add(room);
				JXEntityFactory.getInstance().getChatroomDao().updateChatRooms(rooms);
				chatroomCache.put(chatroomId, room);
			}else{
				JXChatroom entity = new JXChatroom();
				entity.setChatroomId(chatroomId);
				entity.setJid(toRoomJid(chatroomId));
				rooms.add(entity);
				JXEntityFactory.getInstance().getChatroomDao().insertChatRooms(rooms);
				chatroomCache.put(chatroomId, entity);
			}
			//拉取chatroom详情
			fetchChatroomDetail(chatroomId);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "joinChatroom", "joinChatroom error, chatroomId:"+ chatroomId);
			
			// XMPP errors are mapped to codes: forbidden gives 1900 "chat room is full",
			// not_allowed gives 1901, and any other condition gives 1900 "forbidden".
			if(e instanceof XMPPException.XMPPErrorException) {//xmpp协议层错误
				XMPPException.XMPPErrorException xe=(XMPPException.XMPPErrorException)e;
				if(xe.getXMPPError().getCondition()==XMPPError.Condition.forbidden){
					throw new JXException(1900,"chat room is full.");
				}else if(xe.getXMPPError().getCondition()==XMPPError.Condition.not_allowed){
					throw new JXException(1901,"not allowed");
				}else{
					throw new JXException(1900,"forbidden");
				}
			} else {//自定义错误
				if(e instanceof JXException){
					throw (JXException) e;
				}else{
					throw new JXException(e.getMessage());
				}
			}
		}
	}

	
	/**
	 * 拉取群组资料
	 * @param chatroomId
	 * @throws JXException
	 */
	private synchronized JXChatroom fetchChatroomDetail(String chatroomId) throws JXException {
		// Synchronized, so concurrent fetches for rooms do not interleave their cache and DAO
		// writes.
		try {
			checkConnection();

			String roomId = toRoomJid(chatroomId);
			RoomInfo groupInfo = multiUserChatManager.getRoomInfo(roomId);
			JXChatroom room = new JXChatroom();
			room.setChatroomId(chatroomId);
			room.setDescription(groupInfo.getDescription());
			room.setJid(roomId);
			
			// Only the first value of each form field is used. A non-numeric max-user value or a
			// bad creation date throws, and the error reaches the caller as a JXException.
			FormField field = groupInfo.getForm().getField("x_muc#room_maxuser");
			if(field!=null && !field.getValues().isEmpty()){
				room.setMaxSize(Integer.parseInt(field.getValues().get(0)));
			}
			
			FormField ownersField = groupInfo.getForm().getField("x_muc#room_owners");
			if(ownersField!=null && !ownersField.getValues().isEmpty()){
				room.setOwner(ContactManager.toUsername(ownersField.getValues().get(0)));
			}
			
			FormField creationDateField = groupInfo.getForm().getField("x-muc#roominfo_creationdate");
			if(creationDateField!=null && !creationDateField.getValues().isEmpty()){
				// The creation date is stored as epoch milliseconds.
				room.setDate(XmppDateTime.parseDate(creationDateField.getValues().get(0)).getTime());
			}
			
			room.setSubject(groupInfo.getSubject());
			//获取群组成员
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomId);
			List<String> membersFromServer = multiUserChat.getOccupants();
			
			String[] members = new String[membersFromServer.size()];
			for (int i = 0; i < membersFromServer.size(); i++) {
				members[i] = membersFromServer.get(i);
			}
			// The member count is taken from the current occupant list, and later joins and leaves
			// adjust it.
			room.setMemberSize(membersFromServer.size());
			
			// The cache is updated before the DAO upsert, so a DAO failure still leaves the fresh
			// details cached while the caller sees an exception.
			chatroomCache.put(chatroomId, room);
			
			JXChatroom storedRoom = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
			if(storedRoom!=null){
				List<JXChatroom> rooms = new ArrayList<JXChatroom>();
				rooms.add(room);
				JXEntityFactory.getInstance().getChatroomDao().updateChatRooms(rooms);
			}else{
				List<JXChatroom> rooms = new ArrayList<JXChatroom>();
				rooms.add(room);
				JXEntityFactory.getInstance().getChatroomDao().insertChatRooms(rooms);
			}
			return room;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomDetail", "getChatroomDetail error, chatroomId:"+ chatroomId);
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(e.getMessage());
			}
		}
	}

	
	/**
	 * A room found only in the DAO is returned but not put into the cache. The result is null if
	 * neither source has the room.
	 */
	public final JXChatroom getChatroom(String chatroomId) {
		JXChatroom room = chatroomCache.get(chatroomId);
		if(room == null) {
			room = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
		}
		return room;
	}
	
	/**
	 * The local conversation is removed before the connection check, so it is gone even when this
	 * method then throws 1009.
	 */
	public final void leaveChatroom(String chatroomId) throws JXException {
		try {
			JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMultiUserConversation(chatroomId, JXMessage.ChatType.CHATROOM);
			if(conversation!=null){
				JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
			}
			checkConnection();
		
			String roomId = toRoomJid(chatroomId);
			MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomId);
			// The DAO row and cache entry are removed only after leave succeeds. If leave fails,
			// both stay in place.
			muc.leave();
			JXEntityFactory.getInstance().getChatroomDao().deleteChatRoom(chatroomId);
			
			chatroomCache.remove(chatroomId);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(e.getMessage());
			}
		}
	}


	/**
	 * Detaches destroyListener from every cached room before dropping the cache, because the room
	 * keys are needed to find each MultiUserChat. The caller's ChatroomEventListeners are cleared
	 * as well.
	 */
	final void destroy(){
		if (listeners != null)
			listeners.clear();
		
		if (chatroomCache != null) {
			if (multiUserChatManager != null) {
				Set<String> keySet = chatroomCache.keySet();
				if (keySet != null && !keySet.isEmpty()) {
					for (String chatroomId : keySet) {
						String roomId = toRoomJid(chatroomId);
						MultiUserChat chat = multiUserChatManager.getMultiUserChat(roomId);
						if (chat != null)
                            MultiUserChatHelper.removeListeners(chat, destroyListener);
					}
				}
			}
			CacheManager.removeCache("chatRoomCache");
		}
		
		initialized = false;
	}
	

	/**
	 * Same detaching as destroy, but it keeps the cache, the listeners and the initialized state.
	 */
	final void removeRoomListeners() {
		if (chatroomCache != null && multiUserChatManager != null) {
			Set<String> keySet = chatroomCache.keySet();
			if (keySet != null && !keySet.isEmpty()) {
				for (String chatroomId : keySet) {
					String roomId = toRoomJid(chatroomId);
					MultiUserChat chat = multiUserChatManager.getMultiUserChat(roomId);
					if (chat != null)
						MultiUserChatHelper.removeListeners(chat, destroyListener);
				}
			}
		}
	}
	
	
	public final void addListener(ChatroomEventListener listener) {
        if (listener == null) return;
        listeners.add(listener);
    }

    public final void removeListener(ChatroomEventListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }
	
	/**
	 * Throws 1009 when the connection exists but is not both connected and authenticated. It
	 * returns without error when init has not set a connection.
	 */
	private void checkConnection() throws JXException {
        if(connection == null) return;
		if(!connection.isConnected() || !connection.isAuthenticated()) {
			throw new JXException(1009, " connection is null");
		}
	}
	
	/**
	 * An id that already contains "@" is treated as a full room JID and returned unchanged; for
	 * example "r1@muc" stays as it is. Other ids go through JIDUtil.
	 */
	private static String toRoomJid(String roomId) {
        if(roomId.contains("@")) return roomId;
        return JIDUtil.getJidFromChatroomId(roomId);
    }
	
	
	/**
	 * One instance is shared by all joined rooms. The room comes from the occupant JID's bare part
	 * and the username from its resource; for example "r1@muc/alice" gives room "r1@muc" and user
	 * "alice".
	 */
	private com.quavenia.im.callback.ParticipantStatusAdapter memberListener = new com.quavenia.im.callback.ParticipantStatusAdapter() {
		
		@Override
		public void banned(String member, String actor, String reason) {
			
		}

		@Override
		public void joined(String member, Presence presence) {
			String roomId = XmppStringUtils.parseBareJid(member);
			String chatroomId = JIDUtil.getGroupIdFromJid(roomId);
			
			String username = XmppStringUtils.parseResource(member);
			
			JXLog.d(JXLog.Module.chatroom, tag, "memberStatusListener", " member onjoin ,username =" + username);

			JXChatroom room = chatroomCache.get(chatroomId);
			if(room == null){
				room = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
			}
			if(room!=null){
				// A join adds 1 to the cached count, and kicked and left each subtract 1 with no
				// lower bound. The count is updated only in the cache, not in the DAO.
				room.setMemberSize(room.getMemberSize()+1);
				chatroomCache.put(chatroomId, room);
			}
			for (ChatroomEventListener listener : listeners) {
				listener.onJoined(chatroomId, username);
			}
		}

		@Override
		public void kicked(String member, String actor, String reason) {
			try {
				String roomId = XmppStringUtils.parseBareJid(member);
				String chatroomId = JIDUtil.getGroupIdFromJid(roomId);
				
				String username = XmppStringUtils.parseResource(member);
				//更新人数
				JXChatroom room = chatroomCache.get(chatroomId);
				if(room == null){
					room = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
				}
				if(room!=null){
					room.setMemberSize(room.getMemberSize()-1);
					chatroomCache.put(chatroomId, room);
				}
				for (ChatroomEventListener listener : listeners) {
					listener.onKickOut(chatroomId, username);
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.chatroom, tag, "memberStatusListener", e.getMessage(), e);
			}
		}

		// Synchronized on the adapter instance, so left callbacks from different rooms run one at
		// a time.
		@Override
		public synchronized void left(String member) {

			JXLog.d(JXLog.Module.chatroom, tag, "memberStatusListener", " member left");

			try {
				String roomId = XmppStringUtils.parseBareJid(member);
				String chatroomId = JIDUtil.getGroupIdFromJid(roomId);
				
				String username = XmppStringUtils.parseResource(member);
				
				JXChatroom room = chatroomCache.get(chatroomId);
				if(room == null){
					room = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId);
				}
				if(room!=null){
					room.setMemberSize(room.getMemberSize()-1);
					chatroomCache.put(chatroomId, room);
				}
				for (ChatroomEventListener listener : listeners) {
					listener.onLeft(chatroomId, username);
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.chatroom, tag, "memberStatusListener", e.getMessage(), e);
			}
		}

		@Override
		public void nicknameChanged(String member, String newNickname) {
			
		}
	};
	
	
	/**
	 * Reports a disband in two cases. One is a presence carrying a MUC destroy element. The other
	 * is an unavailable presence whose item has an empty jid, which, going by the code's own
	 * comment, is how a room deleted from the backend shows up.
	 */
	private PresenceListener destroyListener = new PresenceListener() {
		
		@Override
		public void processPresence(Presence presence) {
			MUCUser user=MUCUser.from(presence);
			
			if(user!=null){
				Destroy des=user.getDestroy();//房主解散群组
				if(des!=null){
					JXLog.d(JXLog.Module.chatroom, tag, "onDestroyListener", "has chatroom destroy,roomJID:"+des.getJid());
					String roomId = XmppStringUtils.parseBareJid(des.getJid());
					roomId = JIDUtil.getGroupIdFromJid(roomId);
					for (ChatroomEventListener listener : listeners) {
						listener.onDisband(roomId);
					}
				}
			}
			
			if(user!=null && user.getItem()!=null){
				Presence.Type type = presence.getType();//离开并未销毁群组
				if(type==Presence.Type.unavailable){
					String jid=user.getItem().getJid();//后台删除群组无此值，可根据此判断
					if(StringUtil.isNullOrEmpty(jid)){
						JXLog.d(JXLog.Module.chatroom, tag, "onDestroyListener", "has room delete by dev,roomJID:"+presence.getFrom());
						String roomId = XmppStringUtils.parseBareJid(presence.getFrom());
						roomId = JIDUtil.getGroupIdFromJid(roomId);
						for (ChatroomEventListener listener : listeners) {
							listener.onDisband(roomId);
						}
					}
				}
			}
		}
	};

    /**
     * One instance is created per join and keeps the chatroomId exactly as it was passed in.
     * Cleanup therefore uses the same key as the cache and DAO, not the room JID.
     */
    private final class SelfStatusListener extends com.quavenia.im.callback.UserStatusAdapter {
        private String roomId;
        public SelfStatusListener(String roomId) {
            this.roomId = roomId;
        }
        
        @Override
		public void kicked(String roomJid, String actor, String reason) {
			try {
				// Local cleanup and onKickOut happen only while a connection is set. The kicked
				// username reported is this client's own username.
				if(connection!=null){
					JXEntityFactory.getInstance().getChatroomDao().deleteChatRoom(roomId);
					chatroomCache.remove(roomId);

					String username = ContactManager.toUsername(connection.getUser());
					for (ChatroomEventListener listener : listeners) {
						listener.onKickOut(roomId, username);
					}
				}

				JXLog.d(JXLog.Module.chatroom, tag, "kicked", "user self kicked by " + actor);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.chatroom, tag, "kicked", e.getMessage(), e);
			}
		}

        @Override
		public void banned(String jid, String by, String message) {
			try {
                chatroomCache.remove(roomId);
				JXEntityFactory.getInstance().getChatroomDao().deleteChatRoom(roomId);
				
				JXLog.d(JXLog.Module.chatroom, tag, "banned", "user self banned by "+by);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.chatroom, tag, "banned", e.getMessage(), e);
			}
		}
	}


	/**
	 * Accepts either a chatroom id or a full room JID, and needs init to have set the MUC manager.
	 */
	final MultiUserChat getMultiUserChat(String chatroomId) {
		String roomId = toRoomJid(chatroomId);
		return multiUserChatManager.getMultiUserChat(roomId);
	}
	
	
	/**
	 * 
	 * 离开所有加入的聊天室，一般用于初次登陆时，清理本地聊天室列表。
	 * 
	 */
	final void leaveJoinedRooms(){
		// Leaves every room in the DAO one by one. A failure is logged and the loop moves on to
		// the next room. Afterwards all listed rows are deleted, including rooms whose leave
		// failed.
		List<JXChatroom> rooms = JXEntityFactory.getInstance().getChatroomDao().getChatRooms();
		//当聊天室不为空的时候，离开所有加入的聊天室，同时清除数据库中保存的聊天室
		if(rooms!=null && rooms.size() >0){
			for (int i = 0; i<rooms.size(); i++) {
				JXChatroom room = rooms.get(i);
				try {
					leaveChatroom(room.getChatroomId());
				} catch (JXException e) {
                    JXLog.e(JXLog.Module.chatroom, tag, "onLoginSuccess", "leave chatroom(" + room.getChatroomId() + ") exception");
                    JXLog.e(JXLog.Module.chatroom, tag, "onLoginSuccess", e.getMessage(), e);
                }
			}
			JXEntityFactory.getInstance().getChatroomDao().deleteChatRooms(rooms);
		}
	}
}
