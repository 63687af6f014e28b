package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.message.JXConferenceActionExtension;
import org.jivesoftware.smack.XMPPConnection;

import java.util.List;

/**
 * contains methods used in multi-party conference
 *
 */
public interface JXCall {

	/**
	 * init ICE information with the connection
	 */
	void init(XMPPConnection connection);

	/**
	 * add ICE information to connection
	 *
	 * @param type
	 *            ICE type
	 * @param host
	 *            host or ip
	 * @param port
	 *            port
	 * @param hostList
	 *            host list
	 */
	void addIceServer(String type, String host, String port, List<Server.Host> hostList);

	/**
	 * If the message sent to you tells you that the conference is destroyed.
	 *
	 * @return whether destroy
	 */
	boolean isConferenceEnded(String conferenceId);

	/**
	 * Ops when receiving conference invitation
	 *
	 * @param conferenceId
	 *            conference ID
	 * @param router
	 *            router server
	 * @param platform
	 *            platform server
	 * @param initiator
	 *            username of initiator
	 * @param participants
	 *            other participants
	 * @param isVideo
	 *            is video conference
	 */
	void onConferenceIncoming(String conferenceId, String router, String platform, String initiator, List<String> participants, boolean isVideo);

	/**
	 * Ops when conference ends
	 *
	 * @param conferenceId
	 *            conference ID
	 * @param errorCode
	 *            error code
	 * @param errorMsg
	 *            error description
	 */
	void onTermination(String conferenceId, String errorCode, String errorMsg, String reason);

	/**
	 * Ops when a conference is missed
	 *
	 * @param conferenceId
	 *            conference ID
	 */
	void onMissed(String conferenceId);

	/**
	 * Ops after receiving an action
	 *
	 * @param conferenceId
	 *            conference ID
	 * @param action
	 *            event type
	 * @param description
	 *            event description
	 */
	void onReceiveAction(String conferenceId, String action, String description, JXConferenceActionExtension attachment);

	/**
	 * Ops on destroy
	 */
	void onDestroy();

}
