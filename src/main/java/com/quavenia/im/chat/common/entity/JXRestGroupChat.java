/*
 * Target for a group-search reply: header values arrive through setters, and only the group list
 * can be read back.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

/**
 * The REST answer of a group search: its header fields and the groups found.
 */
public class JXRestGroupChat {

	private int code;
	private int numResults;
	private int startIndex;
	private long timestamp;
	private String orgName;
	private String appName;
	private String message;
	private List<SearchGroupChatResult> groupchats;

	/**
	 * One hit: a group's id and subject, as public fields without accessors.
	 */
	public static class SearchGroupChatResult {
		public String groupId;
		public String groupSubject;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setNumResults(int numResults) {
		this.numResults = numResults;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns the stored list itself; it is null until setGroupchats runs.
	 */
	public List<SearchGroupChatResult> getGroupchats() {
		return groupchats;
	}

	public void setGroupchats(List<SearchGroupChatResult> groupchats) {
		this.groupchats = groupchats;
	}
}
