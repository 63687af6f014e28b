/*
 * Callbacks for the user's own service session, keyed by session ID: queue position updates,
 * status changes and the end of the session.
 */
package com.quavenia.im.callback;

/**
 * The status constants are the ints 1 through 8; onUserSelfStatus takes an int userStatus next to
 * a free-text detail, and onEnded passes needTicket as an int, not a boolean.
 */
public interface JXUserSelfQueueListener {
	/**
	 * user status when in service
	 */
	int USER_STATUS_PENDING = 1;
	int USER_STATUS_WAITING = 2;
	int USER_STATUS_ROBOT = 3; 
	
	int USER_STATUS_INSERVICE = 4;
	int USER_STATUS_RECALL = 5;
	int USER_STATUS_ENDED = 6;
	int USER_STATUS_DISCONNECTED = 7;
	int USER_STATUS_RECONNECTED = 8;
	
	
	/**
	 * When user queue status are changed.
	 * @param sessionId 
	 * @param count   user own's queue number
	 */
	void onUserSelfQueueUpdate(String sessionId, int count);
	

	/**
	 *	when user status are changed
	 */
	void onUserSelfStatus(String sessionId, int userStatus, String userStatusDetail);
	

	/**
	 * When user session ends
	 * @param sessionId
	 * @param needTicket
	 */
	void onEnded(String sessionId, int needTicket);


}
