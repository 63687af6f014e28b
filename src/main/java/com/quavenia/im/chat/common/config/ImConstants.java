/*
 * Holds a single public static, non-final string named tag that other code can read.
 */
package com.quavenia.im.chat.common.config;

public final class ImConstants {
	public static String tag = "JX-IM-A";
}
