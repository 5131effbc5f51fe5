package com.dianping.lion.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Lion config server's client. Each key is served from the JVM's system
 * properties, so a run or a test sets a setting with -Dkey=value.
 */
public class ConfigCache {

	private static final ConfigCache INSTANCE = new ConfigCache();

	private final List<ConfigChange> changes = new CopyOnWriteArrayList<ConfigChange>();

	public static ConfigCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Null for a missing key.
	 */
	public String getProperty(String key) throws LionException {
		return System.getProperty(key);
	}

	public int getIntProperty(String key) throws LionException {
		String value = required(key);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new LionException("config[key=" + key + "] is not an int: " + value);
		}
	}

	public Boolean getBooleanProperty(String key) throws LionException {
		String value = required(key).trim();
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new LionException("config[key=" + key + "] is not a boolean: " + value);
		}
		return Boolean.valueOf(value);
	}

	public void addChange(ConfigChange change) throws LionException {
		changes.add(change);
	}

	private String required(String key) throws LionException {
		String value = getProperty(key);
		if (value == null) {
			throw new LionException("config[key=" + key + "] not found");
		}
		return value;
	}
}
