/*
 * Callback handed each WorkgroupInvitation, with its chat type and suborg id, as it arrives.
 */
package com.quavenia.jivesoftware.smackx.workgroup;

/**
 * Told of each invitation into a customer-service session room.
 */
public interface WorkgroupInvitationListener {

	void invitationReceived(WorkgroupInvitation invitation);
}
