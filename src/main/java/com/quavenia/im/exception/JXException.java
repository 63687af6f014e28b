/*
 * Root of the SDK's exception tree; every subclass inherits the error code field and its 9999
 * default.
 */
package com.quavenia.im.exception;

/**
 * The SDK's checked exception. It carries the error code that callbacks hand on through
 * onError; without one the code is 9999, the SDK's generic error.
 */
public class JXException extends Exception {

	private int errorCode = 9999;

	public JXException() {
		super();
	}

	public JXException(String message) {
		super(message);
	}

	public JXException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The only constructor that sets a code; the other three leave 9999 in place.
	 */
	public JXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
