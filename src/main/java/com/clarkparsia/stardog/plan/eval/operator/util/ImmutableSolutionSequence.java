package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

/**
 * <p>Immutable {@link com.clarkparsia.stardog.plan.eval.operator.SolutionSequence} implementation backed by an {@link ImmutableSet}.</p>
 *
 */
public final class ImmutableSolutionSequence extends AbstractSolutionSequence {

	/**
	 * create a new {@link ImmutableSolutionSequence}
	 *
	 * @param theIterable the values of the sequence
	 */
	public ImmutableSolutionSequence(final ImmutableSet<Solution> theIterable) {
		// An ImmutableSet is used as is, with no further copy.
		super(theIterable);
	}

	/**
	 * create a new {@link ImmutableSolutionSequence}
	 *
	 * @param theIterable the values of the sequence
	 */
	public ImmutableSolutionSequence(final Iterable<Solution> theIterable) {
		// Any other iterable is copied into an ImmutableSet. Duplicates collapse, and
		// first-appearance order is kept.
		super(ImmutableSet.copyOf(theIterable));
	}
}
