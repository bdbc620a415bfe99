/*
 * Builds a one-value key: each addToKey overwrites the previous value, so only the last long
 * received is kept.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;

public final class SingleKeySink extends SolutionKeySink {
	private long key;

	@Override
	public void addToKey(final long key) {
		this.key = key;
	}

	@Override
	public SolutionKey getKey() {
		return new SingleSolutionKey(key);
	}
}
