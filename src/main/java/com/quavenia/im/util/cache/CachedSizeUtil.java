/*
 * Estimates byte sizes of strings, self-sizing objects and maps of mixed values, for accounting
 * cache memory.
 */
package com.quavenia.im.util.cache;

import java.util.Map;

/**
 * Approximate sizes for cache accounting. A null value costs nothing; a string costs its
 * header plus two bytes a character.
 */
public class CachedSizeUtil {

	public static int sizeOf(String value) {
		return value == null ? 0 : 4 + 2 * value.length();
	}

	public static int sizeOf(CachedSize value) throws CachedSizeException {
		return value == null ? 0 : value.getCachedSize();
	}

	public static int sizeOf(Map<String, Object> map) throws CachedSizeException {
		if (map == null) {
			return 0;
		}
		// The map costs 4 bytes itself plus each key and value: {"ab": 5L} gives 4 + (4 + 2*2) + 8
		// = 20.
		int size = 4;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			size += sizeOf(entry.getKey()) + sizeOfValue(entry.getValue());
		}
		return size;
	}

	private static int sizeOfValue(Object value) throws CachedSizeException {
		if (value == null) {
			return 0;
		} else if (value instanceof CachedSize) {
			return ((CachedSize) value).getCachedSize();
		} else if (value instanceof Long || value instanceof Double) {
			return 8;
		} else if (value instanceof Number || value instanceof Boolean) {
			return 4;
		}
		// Strings and JSON values are counted by their text.
		return sizeOf(value.toString());
	}
}
