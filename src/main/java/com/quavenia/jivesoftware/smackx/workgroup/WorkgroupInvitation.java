/*
 * Adds the session's chat type and suborg id to Smack's workgroup invitation. The constructor
 * fills only the inherited fields, so both stay null until their setters are called.
 */
package com.quavenia.jivesoftware.smackx.workgroup;

import java.util.List;
import java.util.Map;

/**
 * An invitation into a customer-service session room, with the session's chat type and the
 * suborg it belongs to.
 */
public class WorkgroupInvitation extends org.jivesoftware.smackx.workgroup.WorkgroupInvitation {

	private String type;
	private String suborgId;

	public WorkgroupInvitation(String invitee, String inviter, String workgroupName, String sessionID,
			String messageBody, String groupChatName, Map<String, List<String>> metaData) {
		super(invitee, inviter, workgroupName, sessionID, messageBody, groupChatName, metaData);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSuborgId() {
		return suborgId;
	}

	public void setSuborgId(String suborgId) {
		this.suborgId = suborgId;
	}
}
