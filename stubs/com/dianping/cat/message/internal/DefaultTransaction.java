/*
 * Times work from construction to complete(); once the thread's outermost open transaction
 * completes, its whole tree is logged through Cat.flush.
 */
package com.dianping.cat.message.internal;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.internal.DefaultMessageTree;

/**
 * Stand-in for the CAT monitoring client: a transaction timed from its start to complete(),
 * unless a duration is set.
 */
public class DefaultTransaction implements Transaction {

	private final String type;

	private final String name;

	private final long start = System.nanoTime();

	private final DefaultMessageTree tree;

	private long durationInMicros = -1;

	private String status = "unset";

	public DefaultTransaction(String type, String name, DefaultMessageTree tree) {
		this.type = type;
		this.name = name;
		this.tree = tree;
		tree.start(this);
	}

	@Override
	public void complete() {
		if (durationInMicros < 0) {
			durationInMicros = (System.nanoTime() - start) / 1000L;
		}
		if (tree.complete(this)) {
			Cat.flush(tree);
		}
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void setStatus(Throwable cause) {
		this.status = cause.getClass().getName();
	}

	public void setDurationInMicros(long durationInMicros) {
		this.durationInMicros = durationInMicros;
	}

	@Override
	public String toString() {
		return "transaction type=" + type + " name=" + name + " status=" + status + " duration="
				+ durationInMicros + "us";
	}
}
