/*
 * Request error with no message of its own and the code 9999.
 */
package com.quavenia.im.exception;

public class NetworkException extends RequestException {
}
