package com.dianping.avatar.log;

/**
 * Stand-in for the Avatar logging library: gives a logger named after the class.
 */
public final class AvatarLoggerFactory {

	private AvatarLoggerFactory() {
	}

	public static AvatarLogger getLogger(Class<?> clazz) {
		return new AvatarLogger(clazz.getName());
	}
}
