/*
 * Callbacks for membership changes inside a group the user belongs to: members joining or
 * quitting, the user being banned or kicked, and a member's group nickname being changed by an
 * admin. Each method takes the group ID first, and the ban duration arrives as a String rather
 * than a number.
 */
package com.quavenia.im.callback;

public interface GroupMemberEventListener {
	
	/**
	 * 有成员加入你所在的群组
	 * @param groupId
	 * @param nickname 加入人昵称
	 */
	void onJoined(String groupId, String nickname);
	
	/**
	 * 有成员退出你所在的群组
	 * @param groupId 群组ID
	 * @param quitName 退出人名
	 */
	void onQuitted(String groupId, String quitName);
	
	/**
	 * 你被群管理员禁言
	 * @param groupId  群Id
	 * @param caster   禁言人
	 * @param duration 禁言时长
	 * @param message 保留字
	 */
	void onBanned(String groupId, String caster, String duration, String message);
	
	/**
	 * 你被群管理员剔除群组
	 * @param groupId   群组ID
	 * @param kickName  踢人人的昵称
	 * @param admin     踢人人的用户名
	 * @param message 保留字
	 */
	void onKickOut(String groupId, String kickName, String admin, String message);
	
	/**
	 * 有成员被管理员修改群名称
	 * @param groupId 群组ID
	 * @param nickname
	 * @param newName 新昵称
	 * @param admin 
	 */
	void onNicknameChanged(String groupId, String nickname, String newName, String admin);
}
