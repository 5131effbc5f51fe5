package com.dianping.cat.message.spi;

import com.dianping.cat.message.spi.internal.DefaultMessageTree;

/**
 * Stand-in for the CAT monitoring client: hands out the calling thread's message tree.
 */
public class MessageManager {

	private final ThreadLocal<DefaultMessageTree> trees = new ThreadLocal<DefaultMessageTree>();

	/**
	 * The tree of the calling thread, started by its first open transaction; null when none is
	 * open.
	 */
	public MessageTree getThreadLocalMessageTree() {
		return trees.get();
	}

	public DefaultMessageTree currentOrNew() {
		DefaultMessageTree tree = trees.get();
		if (tree == null) {
			tree = new DefaultMessageTree();
			trees.set(tree);
		}
		return tree;
	}

	public void end() {
		trees.remove();
	}
}
