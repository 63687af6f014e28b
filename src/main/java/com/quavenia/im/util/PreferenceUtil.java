/*
 * Reads and writes ints and strings in one private preferences file, with variants that take any
 * SharedPreferences object the caller already holds.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's app-wide settings live in a preferences file of their own, apart from the host app's.
 */
public class PreferenceUtil {

	private static final String FILE = "jx_sdk_settings";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE limits the file to this app; each call asks the Context for the instance.
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		putIntToPrefs(prefs(context), key, value);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a read straight
		// after sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static int getIntFromPrefs(SharedPreferences preferences, String key) {
		// A missing key reads as 0 here, unlike getInt, which takes its default from the caller.
		return preferences.getInt(key, 0);
	}

	public static void putIntToPrefs(SharedPreferences preferences, String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
}
