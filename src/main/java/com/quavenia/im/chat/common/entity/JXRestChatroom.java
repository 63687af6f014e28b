/*
 * Extends JXRestGroupChat with a list of chatroom search results, each an id and name pair;
 * setChatrooms stores the given list itself, not a copy.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

public class JXRestChatroom extends JXRestGroupChat {

	private List<SearchChatroomResult> chatrooms;
	public static class SearchChatroomResult{
		public String chatroomId;
		public String chatroomName;
	}
	public List<SearchChatroomResult> getChatrooms() {
		return chatrooms;
	}

	public void setChatrooms(List<SearchChatroomResult> chatrooms) {
		this.chatrooms = chatrooms;
	}

	
}
