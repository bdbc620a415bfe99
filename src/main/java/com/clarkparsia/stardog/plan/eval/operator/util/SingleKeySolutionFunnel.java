/*
 * Hashes a solution by one column, chosen by index at construction, feeding that column's long
 * into the sink.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

public final class SingleKeySolutionFunnel implements Funnel<Solution> {
	private final int index;

	public SingleKeySolutionFunnel(final int index) {
		this.index = index;
	}

	@Override
	public void funnel(final Solution from, final PrimitiveSink into) {
		into.putLong(from.get(index));
	}
}
