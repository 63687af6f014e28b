/*
 * Single-method listener that receives each event as a JXEventNotifier object.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

public interface JXEventListner {
	void onEvent(JXEventNotifier event);
}
