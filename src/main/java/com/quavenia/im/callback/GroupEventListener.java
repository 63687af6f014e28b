/*
 * Callbacks for group-level events, each identified first by a group ID string: invitations,
 * disbanding, join applications and their approval or refusal, plus a no-argument signal that
 * group synchronization has finished. Every argument is a plain String, so implementers get no
 * parsed objects and read names and messages as given.
 */
package com.quavenia.im.callback;

public interface GroupEventListener {
	/**
	 * 接收到加入群组的邀请
	 * @param groupId  群组ID
	 * @param inviter  邀请者
	 * @param reason   邀请原因
	 * @param name 	   名称
	 */
	void onInvitationReceived(String groupId, String inviter, String reason, String name);
	
	/**
	 * 群组被解散
	 * @param groupId  群组ID
	 * @param disbander 群主用户名
	 */
	void onDisband(String groupId, String disbander);
	
	/**
	 * 租户管理员收到加入群请求
	 * @param groupId   群组Id
	 * @param applicant 申请人
	 * @param reason    申请理由
	 */
	void onApplicationReceived(String groupId, String applicant, String reason);
	
	/**
	 * 自己申请的加入群，被同意了
	 * @param groupId  群组Id
	 * @param admin    同意你的管理员
	 * @param txt      管理员留言
	 */
	void onApplicationApproved(String groupId, String admin, String txt);
	
	/**
	 * 自己申请的加入群，被拒绝了
	 * @param groupId  群Id
	 * @param admin    管理员
	 * @param refuseTxt  拒绝消息
	 * @param refuseTxt2 
	 */
	void onApplicationRefused(String groupId, String admin, String refuseTxt, String refuseTxt2);
	
	/**
	 * 群同步完成
	 */
	void onGroupAsynced();

}
