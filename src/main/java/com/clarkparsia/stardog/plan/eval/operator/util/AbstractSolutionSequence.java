package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Abstract {@link SolutionSequence} implementation that can be extended to provide a concrete real world type.</p>
 *
 */
public class AbstractSolutionSequence implements SolutionSequence {

	/**
	 * the Solution's that make up the sequence
	 */
	protected final Collection<Solution> mSolutions;

	/**
	 * create a new {@link AbstractSolutionSequence}
	 *
	 * @param theSolutions the collection of {@link Solution}'s
	 */
	protected AbstractSolutionSequence(final Collection<Solution> theSolutions) {
		// The collection is kept as given, not copied, so subclasses change it directly and any
		// outside change to it shows through this sequence.
		mSolutions = theSolutions;
	}

	@Override
	public boolean contains(Solution theSolution) {
		return mSolutions.contains(theSolution);
	}

	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	@Override
	public int size() {
		return mSolutions.size();
	}

	@Override
	public Iterator<Solution> iterator() {
		return mSolutions.iterator();
	}

	@Override
	public boolean equals(final Object theO) {
		if (this == theO) {
			return true;
		}
		// Exact class comparison means sequences of different subclasses are never equal, even
		// when they hold the same solutions.
		if (theO == null || getClass() != theO.getClass()) {
			return false;
		}

		AbstractSolutionSequence that = (AbstractSolutionSequence) theO;

		return mSolutions.equals(that.mSolutions);
	}

	@Override
	public int hashCode() {
		return mSolutions != null ? mSolutions.hashCode() : 0;
	}
}
