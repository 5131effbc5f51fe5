package com.dianping.cat.message.spi;

/**
 * Stand-in for the CAT monitoring client: the messages of one thread's unit of work.
 */
public interface MessageTree {
}
