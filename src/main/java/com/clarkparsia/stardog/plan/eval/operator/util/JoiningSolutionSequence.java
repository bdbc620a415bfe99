/*
 * Joins two solution sequences lazily, pairing every left solution with every right one. The
 * result is computed on the first contains, isEmpty or iterator call and cached as an immutable
 * set.
 */
package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * <p>Concrete implementation of a {@link SolutionSequence} that backed by a relational join mechanism</p>
 *
 */
public final class JoiningSolutionSequence implements SolutionSequence {
	/**
	 * The joined solutions, computed on first access
	 */
	private ImmutableSet<Solution> cached = null;

	/**
	 * The values to check against
	 */
	private SolutionSequence left;

	/**
	 * The values to join with
	 */
	private SolutionSequence right;

	public JoiningSolutionSequence(final SolutionSequence theLeft, final SolutionSequence theRight) {
		left = theLeft;
		right = theRight;
	}

	/**
	 * Returns the cache when it is set, so the nested loops run only once.
	 */
	private ImmutableSet<Solution> computeSolutions() {
		if (cached != null) {
			return cached;
		}

		ImmutableSet.Builder<Solution> aSolutions = ImmutableSet.builder();

		if (left.isEmpty() || right.isEmpty()) {
			cached = aSolutions.build();

			return cached;
		}

		// Both sides are non-empty here, so a cleared copy of the first left solution serves as
		// the scratch target of each join.
		Solution eval = (!left.isEmpty()) ? left.iterator().next().copy() : right.iterator().next().copy();
		eval.clear();

		for (Solution aLeft : left) {
			for (Solution aRight : right) {
				// Pairs with multiplicity 0 on either side are skipped; eval is copied because it
				// is reused for the next pair.
				if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0L && eval.join(aLeft, aRight)) {
					aSolutions.add(eval.copy());
				}
			}
		}

		cached = aSolutions.build();

		return cached;
	}

	@Override
	public boolean contains(final Solution theSolution) {
		return computeSolutions().contains(theSolution);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return computeSolutions().isEmpty();
	}

	@Override
	public int size() {
		// Reports -1 until the join has been computed.
		return (cached == null) ? -1 : cached.size();
	}

	@Override
	public Iterator<Solution> iterator() {
		return computeSolutions().iterator();
	}
}
