/*
 * String checks: null-or-empty, and whether text is a dotted-quad IPv4 address.
 */
package com.quavenia.im.util;

import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern IPV4 = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** True for a dotted IPv4 literal. */
	public static boolean isIpAddress(String value) {
		return value != null && IPV4.matcher(value).matches();
	}
}
