/*
 * Mutable row holder whose identity is the pair of groupId and userName; id, nickName, role and
 * date can change without affecting equals or hashCode, so a member stays findable in hashed sets
 * after such edits.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A member of a group chat, a row of group_member. Role 0 is a member, 1 the owner or an
 * admin, 2 an outcast. Two members are equal when group and user name match, as the table's
 * key does.
 */
public class JXMember {

	/**
	 * id can only be written here; the class has no getter for it.
	 */
	private int id;
	private String groupId;
	private String userName;
	private String nickName;
	private int role;
	private long date;

	public JXMember() {
	}

	public JXMember(int id, String groupId, String userName, String nickName, int role, long date) {
		this.id = id;
		this.groupId = groupId;
		this.userName = userName;
		this.nickName = nickName;
		this.role = role;
		this.date = date;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JXMember)) {
			return false;
		}
		JXMember other = (JXMember) obj;
		// Null-tolerant: two nulls match, and a null against a value does not; a null argument or
		// a non-JXMember already failed the instanceof test above.
		return (groupId == null ? other.groupId == null : groupId.equals(other.groupId))
				&& (userName == null ? other.userName == null : userName.equals(other.userName));
	}

	@Override
	public int hashCode() {
		// Computes the group hash times 31 plus the user hash, with null counting as 0; for
		// example, both fields null give 0, so members that are equal always share a hash.
		return (groupId == null ? 0 : groupId.hashCode()) * 31 + (userName == null ? 0 : userName.hashCode());
	}

	@Override
	public String toString() {
		return "JXMember [groupId=" + groupId + ", userName=" + userName + ", nickName=" + nickName + ", role=" + role
				+ "]";
	}
}
