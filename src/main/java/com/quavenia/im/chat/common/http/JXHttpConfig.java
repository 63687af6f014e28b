/*
 * Shared HTTP constants, plus a helper that takes a per-request timeout out of a header map.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public class JXHttpConfig {

	public static final String TIMEOUT_CONFIGURATION = "jxtimeout";
	public static final String XTOKEN = "X-Token";
	//默认http请求超时时间
	public static final int DEFAULT_TIMEOUT = 30*1000;
	
	/**
	 * 从请求头中获取并移除超时配置，没有则返回默认时间
	 */
	public static int getTimeout(Map<String, String> headers){
		int timeout = DEFAULT_TIMEOUT;
		if(headers != null){
			// The key is removed only when present, so the map must be mutable. With
			// {"jxtimeout":"5000"} the helper returns 5000 and the map loses that entry; a
			// non-numeric value throws NumberFormatException.
			String value = headers.get(TIMEOUT_CONFIGURATION);
			if(value != null){
				timeout = Integer.parseInt(value);
				headers.remove(TIMEOUT_CONFIGURATION);
			}
		}
		return timeout;
	}
}
