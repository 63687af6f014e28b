/*
 * Registry of named caches shared across the SDK; lookup, creation and removal all lock on the
 * class, so two callers never create the same name at once.
 */
package com.quavenia.im.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the SDK's caches by name.
 */
public class CacheManager {

	private static final Map<String, Cache<?, ?>> caches = new HashMap<String, Cache<?, ?>>();

	/** The named cache, created when it does not exist yet. */
	@SuppressWarnings("unchecked")
	public static synchronized <K, V> Cache<K, V> getCache(String name) {
		// The cast is unchecked, so every caller of one name must use the same key and value types
		// or meet a ClassCastException later.
		Cache<K, V> cache = (Cache<K, V>) caches.get(name);
		return cache != null ? cache : CacheManager.<K, V>createCache(name);
	}

	/** A new empty cache under the name, in place of any earlier one. */
	public static synchronized <K, V> Cache<K, V> createCache(String name) {
		Cache<K, V> cache = new Cache<K, V>();
		caches.put(name, cache);
		return cache;
	}

	/** Forgets the named cache and empties it, for those that still hold it. */
	public static synchronized void removeCache(String name) {
		Cache<?, ?> cache = caches.remove(name);
		if (cache != null) {
			cache.clear();
		}
	}
}
