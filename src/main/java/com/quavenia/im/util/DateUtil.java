/*
 * Turns date text into epoch milliseconds, falling back to the current time so callers always get
 * a usable value.
 */
package com.quavenia.im.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

	/** The date in epoch ms, or now when it does not parse. */
	public static long getFormattedTimeStamp(String date, String pattern) {
		try {
			// A fresh formatter per call needs no locking, as SimpleDateFormat is not thread-safe;
			// Locale.US keeps month and day names independent of the device language. A null date
			// or a bad pattern lands in the RuntimeException branch.
			return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
		} catch (ParseException | RuntimeException e) {
			return System.currentTimeMillis();
		}
	}
}
