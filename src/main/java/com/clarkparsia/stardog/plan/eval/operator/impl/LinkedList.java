package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;

/**
 * <p>A list of solutions chained through {@link Solution#getNext()}, starting at its head.</p>
 */
final class LinkedList implements SolutionList {

	private final Solution mHead;

	/**
	 * The number of solutions in the chain, or -1 when it is not known and is counted on demand
	 */
	private final long mSize;

	LinkedList(final Solution theHead, final long theSize) {
		mHead = theHead;
		mSize = theSize;
	}

	@Override
	public long size() {
		if (mSize >= 0) {
			return mSize;
		}

		long aSize = 0;
		for (Solution aSolution = mHead; aSolution != null; aSolution = aSolution.getNext()) {
			aSize++;
		}

		return aSize;
	}

	/**
	 * Walks the chain as it is when each element is read.
	 */
	@Override
	public Iteration<Solution, OperatorException> iteration() {
		return new AbstractIteration<Solution, OperatorException>() {
			private Solution mCurrent = mHead;

			@Override
			protected Solution computeNext() {
				if (mCurrent == null) {
					return endOfData();
				}

				final Solution aResult = mCurrent;
				mCurrent = mCurrent.getNext();

				return aResult;
			}
		};
	}
}
