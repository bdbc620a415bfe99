package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>A list of solutions held in memory.</p>
 */
final class MemSolutionList implements SolutionList {

	private final List<Solution> mSolutions;

	private MemSolutionList(final List<Solution> theSolutions) {
		mSolutions = theSolutions;
	}

	@Override
	public long size() {
		return mSolutions.size();
	}

	/**
	 * Each call starts a new iteration from the first solution.
	 */
	@Override
	public Iteration<Solution, OperatorException> iteration() {
		return Iterations.toIteration(mSolutions.iterator());
	}

	/**
	 * Builds a {@link MemSolutionList} from the solutions added to it, in the order they were added or, when a
	 * comparator is given, in the order of that comparator. The solutions are stored as given, not copied.
	 */
	static final class ListBuilder implements SolutionList.SortableBuilder {

		private final List<Solution> mSolutions;

		private Comparator<Solution> mComparator;

		@Inject
		ListBuilder() {
			mSolutions = Lists.newArrayList();
		}

		ListBuilder(final int theExpectedSize) {
			mSolutions = Lists.newArrayListWithExpectedSize(theExpectedSize);
		}

		@Override
		public ListBuilder add(final Solution theSolution) {
			mSolutions.add(theSolution);

			return this;
		}

		@Override
		public ListBuilder from(final Comparator<Solution> theComparator) {
			mComparator = theComparator;

			return this;
		}

		@Override
		public SolutionList build() {
			if (mComparator != null) {
				Collections.sort(mSolutions, mComparator);
			}

			return new MemSolutionList(mSolutions);
		}
	}
}
