/*
 * Names the components the factory builds; each label equals its constant name and serves as the
 * key into both ClassRegistry tables.
 */
package com.quavenia.im.chat.common.factory;

enum EntityKey {

	JXUri("JXUri"),
	JXOpenHelper("JXOpenHelper"),
	JXSession("JXSession"),
	JXTokenDao("JXTokenDao"),
	JXConversationDao("JXConversationDao"),
	JXConversationManager("JXConversationManager"),
	XmppConnectionListener("XmppConnectionListener"),
	JXChat("JXChat"),
	JXCall("JXCall");
	
	private String name;
	
	private EntityKey(String name){
		this.name = name;
	}
	
	public String getLabel() {
		return name;
	}
}
