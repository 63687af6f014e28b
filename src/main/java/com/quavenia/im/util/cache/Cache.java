package com.quavenia.im.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory map that takes null keys. An entry older than the expire time (ms) is gone,
 * and past the limit the oldest entries are dropped; -1 turns either rule off. Every method locks
 * on the cache itself, so callers can hold the same lock around compound steps.
 */
public class Cache<K, V> {

	private final LinkedHashMap<K, V> values = new LinkedHashMap<K, V>();
	private final Map<K, Long> times = new LinkedHashMap<K, Long>();
	private long limit = -1;
	private long expireTime = -1;

	public synchronized void setLimit(long limit) {
		this.limit = limit;
		trim();
	}

	public synchronized void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public synchronized V get(K key) {
		expire();
		return values.get(key);
	}

	public synchronized V put(K key, V value) {
		expire();
		times.remove(key);
		times.put(key, System.currentTimeMillis());
		V old = values.remove(key);
		values.put(key, value);
		trim();
		return old;
	}

	public synchronized V remove(K key) {
		times.remove(key);
		return values.remove(key);
	}

	public synchronized boolean containsKey(K key) {
		expire();
		return values.containsKey(key);
	}

	public synchronized void clear() {
		values.clear();
		times.clear();
	}

	public synchronized Set<K> keySet() {
		expire();
		return new HashSet<K>(values.keySet());
	}

	public synchronized Collection<V> values() {
		expire();
		return new ArrayList<V>(values.values());
	}

	public synchronized int size() {
		expire();
		return values.size();
	}

	private void expire() {
		if (expireTime < 0) {
			return;
		}
		long oldest = System.currentTimeMillis() - expireTime;
		for (Iterator<Map.Entry<K, Long>> it = times.entrySet().iterator(); it.hasNext();) {
			Map.Entry<K, Long> entry = it.next();
			if (entry.getValue() > oldest) {
				break;
			}
			values.remove(entry.getKey());
			it.remove();
		}
	}

	private void trim() {
		if (limit < 0) {
			return;
		}
		for (Iterator<K> it = values.keySet().iterator(); values.size() > limit && it.hasNext();) {
			times.remove(it.next());
			it.remove();
		}
	}
}
