/*
 * Mutable holder of a chat room's values, filled either field by field after the empty constructor
 * or all at once by the full one.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A chat room, a row of the chatroom table.
 */
public class JXChatroom {

	private String id;
	private String chatroomId;
	private String subject;
	private String description;
	private String jid;
	private String status;
	private String owner;
	/**
	 * Two plain counts; nothing here keeps memberSize within maxSize or in step with members.
	 */
	private int maxSize;
	private int memberSize;
	/**
	 * The constructor stores the caller's array itself, not a copy.
	 */
	private String[] members;
	private long date;

	/**
	 * Leaves strings and members null and the numbers zero.
	 */
	public JXChatroom() {
	}

	/**
	 * Arguments follow declaration order, and several neighbours share the String type, so a
	 * swapped pair such as subject and description still compiles.
	 */
	public JXChatroom(String id, String chatroomId, String subject, String description, String jid, String status,
			String owner, int maxSize, int memberSize, String[] members, long date) {
		this.id = id;
		this.chatroomId = chatroomId;
		this.subject = subject;
		this.description = description;
		this.jid = jid;
		this.status = status;
		this.owner = owner;
		this.maxSize = maxSize;
		this.memberSize = memberSize;
		this.members = members;
		this.date = date;
	}

	public String getChatroomId() {
		return chatroomId;
	}

	public void setChatroomId(String chatroomId) {
		this.chatroomId = chatroomId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	/**
	 * status has a getter only; the full constructor is the only place that assigns it.
	 */
	public String getStatus() {
		return status;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getMemberSize() {
		return memberSize;
	}

	public void setMemberSize(int memberSize) {
		this.memberSize = memberSize;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
