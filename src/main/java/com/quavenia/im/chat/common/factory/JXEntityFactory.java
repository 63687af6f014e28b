/*
 * Builds the messaging components for whichever client kind AgentMode reports and hands them out
 * through a singleton. When the class loads, init chooses the user or agent table from
 * ClassRegistry, creates each component by reflection with its no-argument constructor, and stores
 * it in a static field; the matching getters just return those fields. The remaining DAO getters
 * bypass the tables and return each DAO class's own getInstance result, so they are the same for
 * both client kinds.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.dao.BlackListDao;
import com.quavenia.im.chat.common.dao.ChatRoomDao;
import com.quavenia.im.chat.common.dao.ContactDao;
import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.dao.GroupChatDao;
import com.quavenia.im.chat.common.dao.GroupMemberDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.dao.OpenHelperProvider;
import com.quavenia.im.chat.common.dao.TokenStore;
import com.quavenia.im.chat.manager.BaseConnectionListener;
import com.quavenia.im.chat.manager.ConversationManager;
import com.quavenia.im.chat.manager.JXCall;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.chat.manager.MessageSender;
import com.quavenia.im.util.log.JXLog;

import java.util.Map;

public class JXEntityFactory {
	
	/**
	 * Shared components filled by init; any of them may stay null if creation failed before
	 * reaching it.
	 */
	private static JXUri uri;
	private static OpenHelperProvider openHelper;
	private static JXSession session;
	private static TokenStore tokenDao;
	private static ConversationDb conversationDao;
	private static ConversationManager conversationManager;
	private static BaseConnectionListener connectionListener;
	private static MessageSender chat;
	private static JXCall call;
	
	private JXEntityFactory(){
	}
	
	private static final class InstanceHolder{
        private final static JXEntityFactory INSTANCE = new JXEntityFactory();
    }
	
	/**
	 * Calling this static method initializes JXEntityFactory first, so init has already run before
	 * the holder's instance is returned.
	 */
	public static JXEntityFactory getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	static {
		// Runs init once, when the class is first initialized.
		init();
	}
	
	private static final String mClassName = "factory";

	private synchronized static void init(){
		String tempClsName = null;
		try{
			Map<String, String> entityMapKindMap;
			if (AgentMode.isAgent()) {
				entityMapKindMap = ClassRegistry.agentClasses;
				JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of im agent client");
			}else{
				entityMapKindMap = ClassRegistry.userClasses;
				JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of im user client");
			}
			tempClsName = entityMapKindMap.get(EntityKey.JXUri.getLabel());
			// Each step reads a name from the chosen table, loads that class and casts the new
			// instance; tempClsName tracks the class being built so the outer catch can log which
			// one failed.
			uri = (JXUri) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXOpenHelper.getLabel());
			openHelper = (OpenHelperProvider) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXSession.getLabel());
			session = (JXSession) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXTokenDao.getLabel());
			tokenDao = (TokenStore) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXConversationDao.getLabel());
			conversationDao = (ConversationDb) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXConversationManager.getLabel());
			conversationManager = (ConversationManager) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.XmppConnectionListener.getLabel());
			connectionListener = (BaseConnectionListener) Class.forName(tempClsName).newInstance();
			tempClsName = entityMapKindMap.get(EntityKey.JXChat.getLabel());
			chat = (MessageSender) Class.forName(tempClsName).newInstance();
			// The call component is optional: the agent table has no JXCall entry, so a null name
			// skips it, and a failure here only warns without undoing the components already
			// built.
			try {
				tempClsName = entityMapKindMap.get(EntityKey.JXCall.getLabel());
				if (tempClsName != null) {
					call = (JXCall) Class.forName(tempClsName).newInstance();
				}
			} catch (Exception e) {
				JXLog.w(JXLog.Module.config, mClassName, "init", "Class not found:" + tempClsName);
			}
		}catch (Exception e){
			JXLog.e(JXLog.Module.config, mClassName, "init", "factory entity init exception " + tempClsName);
			JXLog.e(JXLog.Module.config, mClassName, "init", e.getMessage(), e);
		}
	}

	public JXUri getUri() {
		return uri;
	}

	public OpenHelperProvider getOpenHelper() {
		return openHelper;
	}

	public JXSession getSession() {
		return session;
	}

	public TokenStore getTokenDao() {
		return tokenDao;
	}
	
	public ContactDao getContactDao(){
		return ContactDao.getInstance();
	}
	
	public BlackListDao getBlacklistDao(){
		return BlackListDao.getInstance();
	}

	public ConversationDb getConversationDao() {
		return conversationDao;
	}

	public MessageDao getMessageDao() {
		return MessageDao.getInstance();
	}

	public ConversationManager getConversationManager() {
		return conversationManager;
	}

	public BaseConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public MessageSender getChat() {
		return chat;
	}
	
	public ChatRoomDao getChatroomDao(){
		return ChatRoomDao.getInstance();
	}
	
	public GroupMemberDao getMemberDao(){
		return GroupMemberDao.getInstance();
	}
	
	public GroupChatDao getGroupChatDao(){
		return GroupChatDao.getInstance();
	}

	/**
	 * Null for the agent client, and for the user client when the call class could not be loaded
	 * or created.
	 */
	public JXCall getCall() {
		return call;
	}
	
}
