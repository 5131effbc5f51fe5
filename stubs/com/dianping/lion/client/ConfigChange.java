package com.dianping.lion.client;

/**
 * Stand-in for the Lion config client: a listener told of a changed setting.
 */
public interface ConfigChange {

	void onChange(String key, String value);
}
