/*
 * Synchronized lazy singleton whose execute forwards straight to JXHttpClientManager.execute.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

public class JXHttpClient {
	
	private static JXHttpClient instance;
	
	private JXHttpClient(){}
	
	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public synchronized static JXHttpClient getInstance() {
		if (instance == null) {
			instance = new JXHttpClient();
		}
		return instance;
	}

	public JXResponseEntity execute(String url, Map<String, String> headers, String body, String method) throws IOException, Exception{
		return JXHttpClientManager.execute(url, headers, body, method);
	}
	
	
}
