/*
 * Holds two lookup tables, one for the user client and one for the agent client, that map each
 * EntityKey label to the fully qualified name of its implementation class. JXEntityFactory picks
 * one table through AgentMode and instantiates each entry by reflection. Both tables are filled
 * once, in the static block.
 */
package com.quavenia.im.chat.common.factory;

import android.util.Log;

import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;
import java.util.Map;

public final class ClassRegistry {

	/**
	 * User-client table: eight entries, plus the JXCall entry only when its class can be loaded.
	 */
	public static final Map<String, String> userClasses = new HashMap<>();
	/**
	 * Agent-client table: it has no JXCall entry, so a lookup of that key returns null and the
	 * factory leaves the call unset.
	 */
	public static final Map<String, String> agentClasses = new HashMap<>();

	static {
		
		userClasses.put(EntityKey.JXUri.getLabel(), "com.quavenia.im.chat.config.JXUserUri");
		userClasses.put(EntityKey.JXOpenHelper.getLabel(), "com.quavenia.im.chat.database.MyOpenHelper");
		userClasses.put(EntityKey.JXSession.getLabel(), "com.quavenia.im.chat.manager.JXSessionImpl");
		userClasses.put(EntityKey.JXTokenDao.getLabel(), "com.quavenia.im.chat.database.MyTokenDao");
		userClasses.put(EntityKey.JXConversationDao.getLabel(), "com.quavenia.im.chat.database.MyConversationDao");
		userClasses.put(EntityKey.JXConversationManager.getLabel(), "com.quavenia.im.chat.manager.JXConversationManagerImpl");
		userClasses.put(EntityKey.XmppConnectionListener.getLabel(), "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
		userClasses.put(EntityKey.JXChat.getLabel(), "com.quavenia.im.chat.manager.JXChatImpl");
		try {
			// The call implementation is optional: its entry is added only if Class.forName
			// succeeds, and a missing class just logs a warning.
			String call = "com.quavenia.im.chat.manager.JXCallImpl";
			if (Class.forName(call) != null) {
				userClasses.put(EntityKey.JXCall.getLabel(), call);
			}
		}catch (Exception e){
			Log.w(JXLog.TAG, "Not found class com.quavenia.im.chat.manager.JXCallImpl");
		}
		
		
		agentClasses.put(EntityKey.JXUri.getLabel(), "com.quavenia.mcs.config.JXAgentUri");
		agentClasses.put(EntityKey.JXOpenHelper.getLabel(), "com.quavenia.mcs.database.MyOpenHelper");
		agentClasses.put(EntityKey.JXSession.getLabel(), "com.quavenia.im.chat.manager.JXSessionImpl");
		agentClasses.put(EntityKey.JXTokenDao.getLabel(), "com.quavenia.mcs.database.MyTokenDao");
		agentClasses.put(EntityKey.JXConversationDao.getLabel(), "com.quavenia.mcs.database.MyConversationDao");
		agentClasses.put(EntityKey.JXConversationManager.getLabel(), "com.quavenia.im.chat.manager.JXConversationManagerImpl");
		agentClasses.put(EntityKey.XmppConnectionListener.getLabel(), "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
		agentClasses.put(EntityKey.JXChat.getLabel(), "com.quavenia.im.chat.manager.JXChatImpl");

	}
}
