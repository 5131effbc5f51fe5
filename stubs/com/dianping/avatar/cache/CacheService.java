package com.dianping.avatar.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Avatar cache service, keeping its entries in memory. The application declares
 * it as the bean named "cacheService".
 */
public class CacheService {

	private final Map<CacheKey, Object> entries = new ConcurrentHashMap<CacheKey, Object>();

	@SuppressWarnings("unchecked")
	public <T> T get(CacheKey key) {
		return (T) entries.get(key);
	}

	/**
	 * A null value is not kept, so the key stays a miss.
	 */
	public void add(CacheKey key, Object value) {
		if (value != null) {
			entries.put(key, value);
		}
	}
}
