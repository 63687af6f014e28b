/*
 * Mutable result of one HTTP exchange, filled in through setters.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

/**
 * An HTTP answer: status code, body, response headers and the local time it arrived.
 */
public class JXResponseEntity {

	private int code;
	private String content;
	private long timestamp;
	/**
	 * Header names mapped to all of their values; the map is kept by reference and is null until
	 * set.
	 */
	private Map<String, List<String>> responseHeader;

	/**
	 * The HTTP status code; 0 until set.
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, List<String>> getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(Map<String, List<String>> responseHeader) {
		this.responseHeader = responseHeader;
	}
}
