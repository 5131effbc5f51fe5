/*
 * Process-wide static registry that maps a class to one service instance. Instances are stored
 * under their runtime class or an explicitly given class, looked up by that exact class, and
 * removed by a class or by an instance's class.
 */
package com.dianping.neocortex.services;

import com.google.common.collect.Maps;

import java.util.Map;

public class Services {
	private static final Map<Class<?>, Object> services = Maps.newHashMap();

	private Services() {
	}

	public static final void clear() {
		services.clear();
	}

	@SuppressWarnings("unchecked")
	public static final <T> T getService(Class<T> clazz) {
		return (T) services.get(clazz);
	}

	public static final boolean register(Object service) {
		if (service != null) {
			// The key is the runtime class, so a lookup by an interface type will not find this
			// entry; use the two-argument form for that.
			services.put(service.getClass(), service);
			return true;
		} else {
			return false;
		}
	}

	public static final <T> boolean register(Class<T> clazz, T service) {
		if (service != null) {
			services.put(clazz, service);
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public static final boolean unregisterService(Object object) {
		Class clazz = null;
		if (object instanceof Class) {
			clazz = (Class) object;
		} else {
			clazz = object.getClass();
		}
		if (services.containsKey(clazz)) {
			services.remove(clazz);
			return true;
		}

		return false;
	}
}
