/*
 * Result callback for sending one message: success, failure with code and description, and byte
 * progress for file transfers. Every method receives the JXMessage, so one instance can tell
 * several messages apart, and a subclass must implement all three methods.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

public abstract class JXMessageCallback {

	public abstract void onSuccess(JXMessage message);
	
	/**
	 * Invoked when sending the message fails
	 * @param message message sending to the destination
	 * @param errorCode error code
	 * @param errorDesc error description
	 */
	public abstract void onError(JXMessage message, int errorCode, String errorDesc);
	
	/**
	 * On progress change in sending file message
	 * @param message message sending to the destination
	 * @param completedBytes bytes transmitted so far
	 * @param totalBytes total bytes to transmit
	 */
	public abstract void onTransfered(JXMessage message, long completedBytes, long totalBytes);
	
}
