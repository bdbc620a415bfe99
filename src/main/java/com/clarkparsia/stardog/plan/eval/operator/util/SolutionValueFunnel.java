/*
 * Feeds the long from a solution's getValue into a hash sink, so solutions are hashed by that
 * single value.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

public final class SolutionValueFunnel implements Funnel<Solution> {
	@Override
	public void funnel(final Solution from, final PrimitiveSink into) {
		into.putLong(from.getValue());
	}
}
