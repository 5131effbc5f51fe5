/*
 * Passes each call to a java.util.logging Logger; debug logs at FINE.
 */
package com.dianping.avatar.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the Avatar logging library, handing on to java.util.logging.
 */
public class AvatarLogger {

	private final Logger logger;

	AvatarLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
