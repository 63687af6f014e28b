/*
 * Holds one event kind and the JXMessage it concerns as a plain mutable pair with no checks; both
 * fields stay null until their setters are called.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * What a JXEventListner is told: which event happened, and to which message.
 */
public class JXEventNotifier {

	public static enum Event {
		MESSAGE_NEW, MESSAGE_OFFLINE, MESSAGE_DELIVERIED, MESSAGE_DISPLAYED, MESSAGE_BURNED, MESSAGE_PUSH, MESSAGE_REVOKE
	}

	private Event event;
	private JXMessage data;

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public JXMessage getData() {
		return data;
	}

	public void setData(JXMessage data) {
		this.data = data;
	}
}
