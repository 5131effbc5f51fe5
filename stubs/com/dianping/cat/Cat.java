package com.dianping.cat;

import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;
import com.dianping.cat.message.spi.MessageManager;
import com.dianping.cat.message.spi.internal.DefaultMessageTree;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the CAT monitoring client. Nothing is sent to a monitoring server: each thread's
 * transactions are logged to java.util.logging, with their domain, when its outermost transaction
 * completes; errors are logged at once.
 */
public final class Cat {

	private static final Logger LOGGER = Logger.getLogger(Cat.class.getName());

	private static final MessageManager MANAGER = new MessageManager();

	private Cat() {
	}

	public static MessageManager getManager() {
		return MANAGER;
	}

	public static Transaction newTransaction(String type, String name) {
		return new DefaultTransaction(type, name, MANAGER.currentOrNew());
	}

	public static void logError(String message, Throwable cause) {
		LOGGER.log(Level.SEVERE, "[CAT] error " + message, cause);
	}

	public static void flush(DefaultMessageTree tree) {
		MANAGER.end();
		for (DefaultTransaction t : tree.getTransactions()) {
			LOGGER.info("[CAT] domain=" + tree.getDomain() + " " + t);
		}
	}
}
