/*
 * Keyed store serving as the SDK's in-memory cache; every access goes through a synchronized
 * method over one insertion-ordered map.
 */
package com.quavenia.im.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An in-memory map that takes null keys. The SDK turns the limit and the expire time off (-1),
 * so an entry stays until it is removed. Every method locks on the cache itself, so callers can
 * hold the same lock around compound steps.
 */
public class Cache<K, V> {

	private final LinkedHashMap<K, V> values = new LinkedHashMap<K, V>();

	/** Only -1, no limit, is ever set. */
	public synchronized void setLimit(long limit) {
	}

	/** Only -1, no expiry, is ever set. */
	public synchronized void setExpireTime(long expireTime) {
	}

	public synchronized V get(K key) {
		return values.get(key);
	}

	public synchronized V put(K key, V value) {
		// Removing first moves a re-put key to the end of the insertion order, where a plain put
		// would keep its old place; the previous value, or null, is returned.
		V old = values.remove(key);
		values.put(key, value);
		return old;
	}

	public synchronized V remove(K key) {
		return values.remove(key);
	}

	public synchronized boolean containsKey(K key) {
		return values.containsKey(key);
	}

	public synchronized void clear() {
		values.clear();
	}

	public synchronized Set<K> keySet() {
		// Copies are handed out, here and in values, so callers iterate without holding the lock
		// and without seeing later changes.
		return new HashSet<K>(values.keySet());
	}

	public synchronized Collection<V> values() {
		return new ArrayList<V>(values.values());
	}

	public synchronized int size() {
		return values.size();
	}
}
