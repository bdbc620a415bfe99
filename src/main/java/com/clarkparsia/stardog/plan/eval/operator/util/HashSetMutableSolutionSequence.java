package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.Sets;

import java.util.Collection;

/**
 * <p>Concrete {@link MutableSolutionSequence} implementation backed by a {@link java.util.HashSet}</p>
 *
 */
public class HashSetMutableSolutionSequence extends AbstractSolutionSequence implements MutableSolutionSequence {

	/**
	 * create a new empty {@link HashSetMutableSolutionSequence}
	 */
	public HashSetMutableSolutionSequence() {
		// The HashSet backing means a solution equal to one already held is not added again and
		// add returns false. Table size counts rely on that return value.
		super(Sets.<Solution>newHashSet());
	}

	/**
	 * create a new {@link HashSetMutableSolutionSequence} whose values are the values of {@code theCollection}
	 *
	 * @param theCollection the {@link Solution}'s to hold
	 */
	public HashSetMutableSolutionSequence(final Collection<Solution> theCollection) {
		// The given collection is copied into a new set, so later changes to it are not seen, and
		// equal solutions in it collapse to one.
		super(Sets.newHashSet(theCollection));
	}

	@Override
	public boolean add(final Solution theSolution) {
		return mSolutions.add(theSolution);
	}

	@Override
	public boolean remove(final Solution theSolution) {
		return mSolutions.remove(theSolution);
	}
}
