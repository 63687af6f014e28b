/*
 * Response error carrying only a message, so its code stays 9999.
 */
package com.quavenia.im.exception;

public class AuthException extends ResponseException {

	public AuthException(String message) {
		super(message);
	}
}
