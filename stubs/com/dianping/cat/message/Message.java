package com.dianping.cat.message;

/**
 * Stand-in for the CAT monitoring client: the status of a successful message.
 */
public interface Message {

	String SUCCESS = "0";
}
