package com.quavenia.im.callback;

/**
 * This is an interface for listening that if an operation is succeed or not
 */
public interface JXCallback {
	
	/**
	 * 操作成功，此处可处理操作成功后的UI逻辑
	 */
	void onSuccess();
	
	/**
	 * 操作失败，此处可处理操作失败后的UI逻辑
	 * @param errorCode 错误码
	 * @param errorMessage 错误信息
	 */
	void onError(int errorCode, String errorMessage);
}
