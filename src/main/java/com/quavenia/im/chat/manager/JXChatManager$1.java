package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a title and content as JSON to url and reports the response body's code to callback.
 */
final class JXChatManager$1 implements Runnable {

	final String title;
	final String body;
	final String username;
	final String osskey;
	final String url;
	final Map headers;
	final JXCallback callback;
	final JXChatManager manager;

	JXChatManager$1(JXChatManager manager, String title, String body, String username, String url, Map headers,
			JXCallback callback) {
		this.manager = manager;
		this.title = title;
		this.body = body;
		this.username = username;
		this.osskey = null;
		this.url = url;
		this.headers = headers;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			JSONObject bodyObj = new JSONObject();
			bodyObj.put("title", title);
			bodyObj.put("content", body);

			// A null username or osskey is sent as an empty string, so both keys are always
			// present.
			if (username != null) {
				bodyObj.put("username", username);
			} else {
				bodyObj.put("username", "");
			}

			if (osskey != null) {
				bodyObj.put("osskey", osskey);
			} else {
				bodyObj.put("osskey", "");
			}

			final String content = bodyObj.toString();

			JXResponseEntity response = JXHttpClient.getInstance().execute(url, headers,
					content, "POST");

			final int status = response.getCode();

			final String result = response.getContent();
			// A 200 HTTP status still fails when the body's code is not 200; the body's message is
			// then passed as the reason.
			if (200 == status) {// 正确返回
				JSONObject json = new JSONObject(result);
				final int code = json.getInt("code");
				final String reason = json.getString("message");

				JXLog.w(Module.message, "JXChatManager", "rcdbug",
						"bug record code:" + code + ",reason:" + reason);

				if ((200 == code)) {
					// 处理响应正常
					if (callback != null) {

						JXAsyncService.getInstance().dispatchSuccess(callback);
					}

				} else {

					// 处理请求不成功 返回码不是200
					if (callback != null) {

						JXAsyncService.getInstance().dispatchError(callback, code, reason);
					}

				}

			} else {// 异常返回

				JXLog.w(Module.message, "JXChatManager", "rcdbug",
						"bug record failed http status code:" + status);
				// 处理请求不成功 返回码不是200
				if (callback != null) {
					JXAsyncService.getInstance().dispatchError(callback,
							status, "request failed");
				}
			}

		} catch (final Exception ex) {
			// Exceptions are only logged; the callback is not notified in this case.
			JXLog.e(Module.message, "JXChatManager", "rcdbug", "title=" + title
					+ ",content=" + body);
			JXLog.e(Module.message, "JXChatManager", "rcdbug", ex.getMessage(), ex);
		}
	}

}
