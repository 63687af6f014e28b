/*
 * Connection state callbacks: connected, disconnected with an error code, and reconnecting.
 */
package com.quavenia.im.callback;

public interface JXConnectionListener {
	
	void onConnected();
	
	void onDisconnectioned(int errorCode);
	
	void onReconnecting();
}
