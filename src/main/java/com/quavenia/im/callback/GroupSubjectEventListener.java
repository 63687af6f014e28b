/*
 * Single callback reporting a group's new subject and who changed it.
 */
package com.quavenia.im.callback;

public interface GroupSubjectEventListener {
	/**
	 * 群主题修改完成
	 * @param groupId 群组ID
	 * @param subject 新主题
	 * @param admin 修改人
	 */
	void onChanged(String groupId, String subject, String admin);
}
