/*
 * Turns primitive-sink writes into key building: each putLong goes to addToKey, and subclasses
 * decide how values accumulate and what getKey returns.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.common.hash.AbstractPrimitiveSink;
import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;
import com.google.common.hash.PrimitiveSink;

public abstract class SolutionKeySink extends AbstractPrimitiveSink {
	public abstract void addToKey(final long key);

	public abstract SolutionKey getKey();

	@Override
	public final PrimitiveSink putLong(final long l) {
		addToKey(l);
		return this;
	}
}
