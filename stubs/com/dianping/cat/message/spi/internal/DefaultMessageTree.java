package com.dianping.cat.message.spi.internal;

import com.dianping.cat.message.internal.DefaultTransaction;
import com.dianping.cat.message.spi.MessageTree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the CAT monitoring client: the transactions of one thread, reported together when
 * the outermost transaction completes.
 */
public class DefaultMessageTree implements MessageTree {

	private String domain;

	private String ipAddress;

	private final Deque<DefaultTransaction> open = new ArrayDeque<DefaultTransaction>();

	private final List<DefaultTransaction> transactions = new ArrayList<DefaultTransaction>();

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void start(DefaultTransaction t) {
		open.push(t);
		transactions.add(t);
	}

	/**
	 * True when the completed transaction was the outermost one, so the tree is done.
	 */
	public boolean complete(DefaultTransaction t) {
		open.remove(t);
		return open.isEmpty();
	}

	public List<DefaultTransaction> getTransactions() {
		return transactions;
	}
}
