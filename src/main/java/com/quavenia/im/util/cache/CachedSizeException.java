/*
 * Checked error thrown when a size estimate cannot be computed.
 */
package com.quavenia.im.util.cache;

/**
 * Thrown when a cached value's size cannot be worked out.
 */
public class CachedSizeException extends Exception {

	public CachedSizeException(String message) {
		super(message);
	}
}
