package com.quavenia.im.callback;

/**
 * Listen if mcs is offline or not
 */
public interface JXMcsStatusListener {
	
	/**
	 * Mcs offline
	 * @param reason Reason leading to offline
	 */
	void onMcsOffline(String reason);
}
