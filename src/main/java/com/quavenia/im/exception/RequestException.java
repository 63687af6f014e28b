/*
 * Base of request errors; built without a message, so its code is 9999.
 */
package com.quavenia.im.exception;

public class RequestException extends JXException {
}
