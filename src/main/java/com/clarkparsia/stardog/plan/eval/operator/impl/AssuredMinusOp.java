package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.MinusOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>MINUS for the case where every variable the two sides share is bound in every solution of both sides: a left
 * solution is removed exactly when some right solution has the same values for the shared variables. The values of
 * the right side are hashed once, on the first call. With no shared variable nothing is removed.</p>
 */
final class AssuredMinusOp extends AbstractBinaryOperator implements MinusOperator {

	private final int[] mVars;

	/**
	 * The values of the shared variables in the right solutions, null until the right side has been read
	 */
	private Set<List<Long>> mRightKeys;

	AssuredMinusOp(final IndexReader theReader, final Operator theLeft, final Operator theRight, final Collection<Integer> theVars) {
		super(theReader, theLeft, theRight, theLeft.getSortType());

		mVars = Ints.toArray(theVars);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "AssuredMinus(vars=" + Ints.asList(mVars) + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mRightKeys == null) {
			mRightKeys = Sets.newHashSet();

			if (mVars.length > 0) {
				while (right.hasNext()) {
					final Solution aSolution = right.next();

					if (aSolution.getMultiplicity() > 0) {
						mRightKeys.add(key(aSolution));
					}
				}
			}
		}

		while (left.hasNext()) {
			final Solution aSolution = left.next();

			if (aSolution.getMultiplicity() > 0 && (mRightKeys.isEmpty() || !mRightKeys.contains(key(aSolution)))) {
				return aSolution;
			}
		}

		return endOfData();
	}

	private List<Long> key(final Solution theSolution) {
		final long[] aKey = new long[mVars.length];

		for (int i = 0; i < mVars.length; i++) {
			aKey[i] = theSolution.get(mVars[i]);
		}

		return Longs.asList(aKey);
	}
}
