/*
 * Contract for cached values to report an approximate byte size, or throw.
 */
package com.quavenia.im.util.cache;

/**
 * An object that can tell roughly how many bytes it takes in a cache.
 */
public interface CachedSize {

	int getCachedSize() throws CachedSizeException;
}
