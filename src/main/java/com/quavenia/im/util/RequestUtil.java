/*
 * Sends JSON HTTP requests with the session token and answers a rejected token by refreshing it
 * and trying once more.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.TokenManager;
import com.quavenia.im.exception.JXException;

import java.util.HashMap;
import java.util.Map;

/**
 * A REST call with the session's token. A first 401 refreshes the token and tries once more;
 * a second 401 throws JXException(401). Any other status is handed back as it is.
 */
public class RequestUtil {

	public static JXResponseEntity requestWithRetry(String url, String body, String method) throws Exception {
		// Trace: a 401 then a 200 returns the 200 response after one refresh; two 401s throw, with
		// no second refresh.
		for (int attempt = 1;; attempt++) {
			// Rebuilt on each pass so that the retry carries the refreshed token.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
			headers.put("Content-Type", "application/json");
			headers.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());
			JXResponseEntity response = JXHttpClientManager.execute(url, headers, body, method);
			if (response.getCode() != 401) {
				return response;
			}
			if (attempt == 2) {
				// The 401 reaches callbacks through getErrorCode, and the url goes into the
				// message.
				throw new JXException(401, "unauthorized: " + url);
			}
			TokenManager.getInstance().refreshToken();
		}
	}
}
