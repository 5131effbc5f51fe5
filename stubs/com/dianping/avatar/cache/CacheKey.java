package com.dianping.avatar.cache;

import java.util.Arrays;

/**
 * Stand-in for the Avatar cache client: a key of a category and its parameters.
 */
public class CacheKey {

	private final String category;

	private final Object[] params;

	public CacheKey(String category, Object... params) {
		this.category = category;
		this.params = params == null ? new Object[0] : params.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CacheKey)) {
			return false;
		}
		CacheKey that = (CacheKey) o;
		return category.equals(that.category) && Arrays.equals(params, that.params);
	}

	@Override
	public int hashCode() {
		return 31 * category.hashCode() + Arrays.hashCode(params);
	}

	@Override
	public String toString() {
		return category + Arrays.toString(params);
	}
}
