package com.dianping.neocortex.services.impl;

/**
 * A service failure reported to CatMonitor, such as a module whose version can't be resolved.
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
