/*
 * Checked SDK error carrying a message and the default code 9999.
 */
package com.quavenia.im.exception;

public class ConnectionException extends JXException {

	public ConnectionException(String message) {
		super(message);
	}
}
