/*
 * Base of response errors, taking a message and keeping code 9999.
 */
package com.quavenia.im.exception;

public class ResponseException extends JXException {

	public ResponseException(String message) {
		super(message);
	}
}
