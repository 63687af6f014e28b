/*
 * Checked SDK error with a message and the default code 9999.
 */
package com.quavenia.im.exception;

public class ConnectionNotInitException extends JXException {

	public ConnectionNotInitException(String message) {
		super(message);
	}
}
