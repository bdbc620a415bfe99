package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

/**
 * <p>Funnel that can be used customized so that a multi (composite key) {@link com.clarkparsia.stardog.plan.eval.operator.SolutionTable} is backed by a {@link SolutionKeySink} that keeps track of the multiple key IDs it is supplied.
 * </p>
 *
 */
public final class MultiKeySolutionFunnel implements Funnel<Solution> {

	/**
	 * IDs that make up the composite key
	 */
	private final int[] positions;

	/**
	 * Create a new {@link MultiKeySolutionFunnel}
	 *
	 * @param thePositions the IDs that make up the composite key
	 */
	public MultiKeySolutionFunnel(int[] thePositions) {
		positions = thePositions;
	}

	@Override
	public void funnel(final Solution theSolution, final PrimitiveSink theSink) {
		// Parts are fed in positions order, so the same IDs listed in another order give a
		// different key. The sink needs room for positions.length parts.
		for (int aID : positions) {
			theSink.putLong(theSolution.get(aID));
		}
	}
}
