/*
 * Chatroom membership callbacks keyed by room ID: members joining or leaving, the current user
 * being kicked out, and the whole room being disbanded.
 */
package com.quavenia.im.callback;

public interface ChatroomEventListener {
	
	/**
	 * 聊天室成员已加入聊天室
	 * @param chatRoomId 聊天室ID
	 * @param memberName 加入聊天室的成员
	 */
	void onJoined(String chatRoomId, String memberName);
	
	/**
	 * 聊天室成员已退出聊天室
	 * @param chatRoomId 聊天室ID
	 * @param memberName 退出聊天室的成员
	 */
	void onLeft(String chatRoomId, String memberName);
	
	/**
	 * 执行到此方法时，说明自己已被踢出聊天室
	 * @param chatRoomId
	 * @param inviterName
	 */
	void onKickOut(String chatRoomId, String inviterName);
	
	/**
	 * 聊天室被解散
	 * @param chatRoomId 被解散聊天室的ID
	 */
	void onDisband(String chatRoomId);
}
