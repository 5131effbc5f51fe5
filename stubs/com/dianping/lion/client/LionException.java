package com.dianping.lion.client;

/**
 * Stand-in for the Lion config client: a setting that is missing or can't be read.
 */
public class LionException extends Exception {

	private static final long serialVersionUID = 1L;

	public LionException(String message) {
		super(message);
	}
}
