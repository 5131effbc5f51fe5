package com.dianping.neocortex.util;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public final class MultiKeyCacheUtils {

	/**
	 * 从缓存中查询多个键的值
	 *  
	 * @param col 所有key的集合
	 * @param keyGenerator key的生成器
	 * @param mget 输入key（没有缓存的），返回value的获取函数
	 * @param cacheService 缓存服务
	 * @return 返回value形成的集合
	 */
	public static final <T, R> Map<T, R> get(Collection<T> col, Function<T, CacheKey> keyGenerator, Function<Collection<T>, Map<T, R>> mget, CacheService cacheService) {
		if (CollectionUtils.isEmpty(col)) {
			return Collections.emptyMap();
		}
		Map<T, CacheKey> keys = Maps.newHashMap();
		for (T obj : col) {
			keys.put(obj, keyGenerator.apply(obj));
		}
		Map<T, R> cachedResults = Maps.newHashMap();
		for (Map.Entry<T, CacheKey> entry : keys.entrySet()) {
			T obj = entry.getKey();
			CacheKey cacheKey = entry.getValue();
			// The type is not checked here. A cached value of the wrong type fails only where the
			// caller uses it.
			R rs = cacheService.get(cacheKey);
			cachedResults.put(obj, rs);
		}
		// This is a live view over cachedResults. The null entries stay in that map until
		// newResults overwrites them.
		Set<T> noResults = Maps.filterValues(cachedResults, Predicates.isNull()).keySet();
		if (noResults.isEmpty()) {
			return cachedResults;
		}
		// Only misses reach mget. Every key it returns must be one it was given, or keys.get
		// yields no cache key to store under.
		Map<T, R> newResults = mget.apply(noResults);
		for (Map.Entry<T, R> entry : newResults.entrySet()) {
			T obj = entry.getKey();
			CacheKey cacheKey = keys.get(obj);
			cacheService.add(cacheKey, entry.getValue());
		}
		Map<T, R> results = Maps.newHashMap();
		results.putAll(cachedResults);
		// newResults goes in last so loaded values replace the null placeholders. Misses that mget
		// does not return stay mapped to null.
		results.putAll(newResults);
		return results;
	}
}
