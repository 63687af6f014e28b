package com.quavenia.im.chat.manager;

/**
 * Fetches the quick questions for key when run.
 */
final class JXChatManager$6 implements Runnable {

	final String key;
	final JXChatManager manager;

	JXChatManager$6(JXChatManager manager, String key) {
		this.manager = manager;
		this.key = key;
	}

	@Override
	public final void run() {
		JXConfigManager.getInstance().fetchQuickQuestions(key);
	}

}
