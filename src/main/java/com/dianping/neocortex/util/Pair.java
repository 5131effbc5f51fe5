package com.dianping.neocortex.util;

/**
 * Two values kept together, such as a module's sync and async dependency lists.
 */
public final class Pair<K, V> {

	private final K key;

	private final V value;

	private Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> Pair<K, V> of(K key, V value) {
		return new Pair<K, V>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
